package org.welvelix.agenda.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * Conversions between the dates of the model (ZonedDateTime), of the rows (Date) and of the REST
 * payloads (RFC 3339 strings). Nothing here reads the JVM's default zone.
 */
public class AgendaDateUtils {

  public static final DateTimeFormatter RFC_3339_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

  private AgendaDateUtils() {
  }

  public static String toRFC3339Date(ZonedDateTime date) {
    return date == null ? null : date.format(RFC_3339_FORMATTER);
  }

  /**
   * @return the date written in that zone, or in its own when the zone is null
   */
  public static String toRFC3339Date(ZonedDateTime date, ZoneId zone) {
    return date == null || zone == null ? toRFC3339Date(date) : toRFC3339Date(date.withZoneSameInstant(zone));
  }

  /**
   * Reads an RFC 3339 date-time. One without an offset, or a bare date (at the start of its day), is
   * placed in the given zone; one with an offset keeps it.
   */
  public static ZonedDateTime parseRFC3339ToZonedDateTime(String date, ZoneId zone) {
    if (date == null || date.isBlank()) {
      return null;
    }
    if (date.indexOf('T') < 0) {
      return LocalDate.parse(date).atStartOfDay(zone);
    }
    TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(date, ZonedDateTime::from, LocalDateTime::from);
    return parsed instanceof ZonedDateTime zoned ? zoned : ((LocalDateTime) parsed).atZone(zone);
  }

  public static Date toDate(ZonedDateTime date) {
    return date == null ? null : Date.from(date.toInstant());
  }

  public static ZonedDateTime toZonedDateTime(Date date, ZoneId zone) {
    return date == null ? null : date.toInstant().atZone(zone);
  }
}
