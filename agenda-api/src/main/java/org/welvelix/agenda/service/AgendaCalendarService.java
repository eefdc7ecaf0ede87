package org.welvelix.agenda.service;

import java.util.List;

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

  /**
   * @param calendar a calendar
   * @return whether a space owns the calendar
   */
  boolean isSpaceCalendar(Calendar calendar);

  /**
   * @param ownerId a user or a space identity
   * @return its calendar, created when it has none
   */
  Calendar getOrCreateOwnerCalendar(long ownerId);

  /**
   * @param identityId a user
   * @return the owners whose calendars the user sees: the user and the spaces the user is a member of
   */
  List<Long> getVisibleOwnerIds(long identityId);
}
