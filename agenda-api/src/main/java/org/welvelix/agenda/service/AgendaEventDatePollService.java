package org.welvelix.agenda.service;

import java.time.ZoneId;
import java.util.List;

import org.welvelix.agenda.model.EventDateOption;
import org.welvelix.commons.exception.ObjectNotFoundException;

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

  /**
   * @param dateOptionId a proposed date
   * @param userTimeZone the zone of the dates returned
   * @return the date with its voters, null when there is none
   */
  EventDateOption getEventDateOption(long dateOptionId, ZoneId userTimeZone);

  /**
   * Votes for the dates given of a date poll, and against its other dates.
   *
   * @param eventId a date poll
   * @param dateOptionIds the dates the user can come to
   * @param identityId the voter: the creator or an attendee of the poll, or a member of a space
   *          that is one
   * @throws IllegalAccessException when the user is neither
   * @throws ObjectNotFoundException when the poll or one of the dates is gone
   */
  void voteDateOptions(long eventId, List<Long> dateOptionIds, long identityId) throws IllegalAccessException,
                                                                               ObjectNotFoundException;
}
