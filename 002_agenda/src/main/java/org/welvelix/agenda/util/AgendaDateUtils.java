package org.welvelix.agenda.util;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * Conversions between the dates of the model and the stored ones.
 */
public class AgendaDateUtils {

  private AgendaDateUtils() {
  }

  public static Date toDate(ZonedDateTime date) {
    return date == null ? null : Date.from(date.toInstant());
  }

  public static ZonedDateTime toZonedDateTime(Date date, ZoneId zone) {
    return date == null ? null : date.toInstant().atZone(zone);
  }
}
