package org.welvelix.agenda.service;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.welvelix.agenda.model.Event;

/**
 * Finds the events of a user that overlap each other.
 */
public interface AgendaScheduleConflictService {

  /**
   * @param identityId the user
   * @param start start of the period
   * @param end end of the period
   * @param timeZone the zone of the dates returned
   * @return the events and dates of series of the period that keep the user busy and overlap another
   *         such event, ordered by start
   */
  List<Event> getScheduleConflicts(long identityId, ZonedDateTime start, ZonedDateTime end, ZoneId timeZone);
}
