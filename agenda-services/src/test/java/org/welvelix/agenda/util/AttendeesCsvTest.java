package org.welvelix.agenda.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class AttendeesCsvTest {

  @Test
  void theFileIsUtf8WithAByteOrderMarkCommasAndCrlf() {
    String csv = AttendeesCsv.write(List.of(List.of("Name", "Answer"),
                                            List.of("Jane Doe", "Yes")));

    // The byte order mark first, then the quoted cells separated by commas and the rows ended by
    // CRLF.
    assertEquals("\uFEFF\"Name\",\"Answer\"\r\n\"Jane Doe\",\"Yes\"\r\n", csv);
  }

  @Test
  void aCellKeepsItsCommasQuotesAndLineBreaks() {
    assertEquals("\"Doe, Jane\"", AttendeesCsv.cell("Doe, Jane"));
    assertEquals("\"Jane \"\"JD\"\" Doe\"", AttendeesCsv.cell("Jane \"JD\" Doe"));
    assertEquals("\"Jane\nDoe\"", AttendeesCsv.cell("Jane\nDoe"));
    assertEquals("\"\"", AttendeesCsv.cell(null));
    assertEquals("\"\"", AttendeesCsv.cell(""));
  }

  @Test
  void noCellIsReadAsAFormula() {
    // A cell starting with one of = + - or @ gets a leading quote so it isn't read as a formula.
    assertEquals("\"'=HYPERLINK(\"\"http://x\"\")\"", AttendeesCsv.cell("=HYPERLINK(\"http://x\")"));
    assertEquals("\"'+1+1\"", AttendeesCsv.cell("+1+1"));
    assertEquals("\"'-1+1\"", AttendeesCsv.cell("-1+1"));
    assertEquals("\"'@SUM(A1)\"", AttendeesCsv.cell("@SUM(A1)"));
    // A leading tab or carriage return is marked the same way.
    assertEquals("\"'\t=1\"", AttendeesCsv.cell("\t=1"));
    assertEquals("\"'\r=1\"", AttendeesCsv.cell("\r=1"));

    // A value merely containing one of the characters is left untouched.
    assertEquals("\"Jane=Doe-Smith\"", AttendeesCsv.cell("Jane=Doe-Smith"),
                 "a character of a formula elsewhere than first stays as it is");
  }

  @Test
  void theFileIsNamedAfterTheDayAndTheTitle() {
    assertEquals("20261020_Team meeting_participants list.csv",
                 AttendeesCsv.fileName(LocalDate.of(2026, 10, 20), "Team meeting"));

    // The characters forbidden in a file name, quotes included, become underscores.
    assertEquals("20260105_Q4_ plan_budget _ _a_ _b_ _c_ _d___participants list.csv",
                 AttendeesCsv.fileName(LocalDate.of(2026, 1, 5), "Q4: plan/budget * \"a\" <b> |c| \\d\\?"));

    // The spaces are trimmed and the control characters replaced.
    assertEquals("20261020_Team_meeting_participants list.csv",
                 AttendeesCsv.fileName(LocalDate.of(2026, 10, 20), " Team\u0007meeting\r\n"),
                 "the title is trimmed and its control characters replaced");

    // The accented letters the user typed survive the file name.
    assertEquals("20261020_Réunion d'équipe_participants list.csv",
                 AttendeesCsv.fileName(LocalDate.of(2026, 10, 20), "Réunion d'équipe"),
                 "an accented title stays as typed");

    // Without a title the day alone names the file.
    assertEquals("20261020__participants list.csv",
                 AttendeesCsv.fileName(LocalDate.of(2026, 10, 20), null));
  }
}
