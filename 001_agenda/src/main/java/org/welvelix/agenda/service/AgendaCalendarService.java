package org.welvelix.agenda.service;

import org.welvelix.agenda.model.Calendar;

/**
 * The calendars of the users and of the spaces.
 */
public interface AgendaCalendarService {

  /**
   * @param calendarId a calendar id
   * @return the calendar, null when there is none
   */
  Calendar getCalendarById(long calendarId);

  /**
   * Stores a calendar.
   *
   * @param calendar the calendar
   * @return the stored calendar, with its id
   */
  Calendar createCalendar(Calendar calendar);

  /**
   * @param calendar a calendar
   * @param identityId a user
   * @return whether the user may create events in the calendar
   */
  boolean canCreateEvent(Calendar calendar, long identityId);

  /**
   * @param calendar a calendar
   * @param identityId a user
   * @return whether the user may edit every event of the calendar: its owner, or a manager of its
   *         space
   */
  boolean canEditEvents(Calendar calendar, long identityId);
}
