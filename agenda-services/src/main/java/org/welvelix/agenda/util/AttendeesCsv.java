package org.welvelix.agenda.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Writes the attendee list of an event as a CSV file that spreadsheets open as UTF-8.
 */
public class AttendeesCsv {

  private static final String            BYTE_ORDER_MARK   = "\uFEFF";

  private static final String            LINE_END          = "\r\n";

  private static final String            FORMULA_STARTS    = "=+-@\t\r";

  private static final String            FILE_NAME_END     = "_participants list.csv";

  private static final DateTimeFormatter FILE_NAME_DAY     = DateTimeFormatter.ofPattern("yyyyMMdd");

  private static final String            FORBIDDEN_IN_NAME = "[:/*\"<>|\\\\?\\p{Cntrl}]";

  private AttendeesCsv() {
  }

  public static String write(List<List<String>> rows) {
    StringBuilder csv = new StringBuilder(BYTE_ORDER_MARK);
    for (List<String> row : rows) {
      csv.append(row.stream().map(AttendeesCsv::cell).collect(Collectors.joining(","))).append(LINE_END);
    }
    return csv.toString();
  }

  /**
   * @return the value quoted, with a leading quote where a spreadsheet would read it as a formula
   */
  public static String cell(String value) {
    if (value == null || value.isEmpty()) {
      return "\"\"";
    }
    String text = FORMULA_STARTS.indexOf(value.charAt(0)) >= 0 ? "'" + value : value;
    return "\"" + text.replace("\"", "\"\"") + "\"";
  }

  public static String fileName(LocalDate day, String title) {
    String name = title == null ? "" : title.trim().replaceAll(FORBIDDEN_IN_NAME, "_");
    return day.format(FILE_NAME_DAY) + "_" + name + FILE_NAME_END;
  }
}
