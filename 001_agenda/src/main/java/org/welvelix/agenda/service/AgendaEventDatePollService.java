package org.welvelix.agenda.service;

import java.time.ZoneId;
import java.util.List;

import org.welvelix.agenda.model.EventDateOption;

/**
 * The dates a date poll proposes.
 */
public interface AgendaEventDatePollService {

  /**
   * @param eventId a date poll
   * @param userTimeZone the zone of the dates returned
   * @return its proposed dates, in the order they were stored
   */
  List<EventDateOption> getEventDateOptions(long eventId, ZoneId userTimeZone);

  /**
   * Stores the dates a date poll proposes, the new ones and the changed ones.
   *
   * @param eventId a date poll
   * @param dateOptions its proposed dates
   */
  void saveEventDateOptions(long eventId, List<EventDateOption> dateOptions);
}
