package org.welvelix.agenda.service;

import org.welvelix.agenda.model.Calendar;

/**
 * Reads and writes the agenda's calendars.
 */
public interface AgendaCalendarService {

  /**
   * @param calendarId the id of a stored calendar
   * @return the calendar, or null when there is none with that id
   */
  Calendar getCalendarById(long calendarId);
}
