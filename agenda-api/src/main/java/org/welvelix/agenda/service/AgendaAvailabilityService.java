package org.welvelix.agenda.service;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.List;

import org.welvelix.agenda.model.AvailabilityConflicts;
import org.welvelix.agenda.model.EventDateOption;
import org.welvelix.agenda.model.TimeBlock;
import org.welvelix.agenda.model.UserAvailability;

/**
 * Availability queries for a set of users over a time range, each made on behalf of the user given
 * as currentUserId. Only getAvailability and suggestMeetingTime declare the checked
 * IllegalAccessException for a caller without permission. getConflicts and
 * rankDateOptionsByAvailability declare no checked exception, so an implementation cannot report a
 * denied access through them that way, and callers need not catch it. Bounds are ZonedDateTime
 * values, so each carries its own zone. suggestMeetingTime states its meeting length as a Duration
 * and caps its result count with maxSuggestions.
 */
public interface AgendaAvailabilityService {

  /**
   * Gets the availability status of multiple users during a given time period
   *
   * @param userIds List of user IDs to check
   * @param from Start of the time period
   * @param to End of the time period
   * @param currentUserId Identifier of the current user performing the query
   * @return List of UserAvailability objects containing availability info for each requested user
   * @throws IllegalAccessException When user has no permission to access the required info
   */
  List<UserAvailability> getAvailability(List<Long> userIds,
                                         ZonedDateTime from,
                                         ZonedDateTime to,
                                         long currentUserId) throws IllegalAccessException;

  /**
   * Suggests available time slots for a meeting involving multiple users
   *
   * @param userIds List of user IDs that need to be available
   * @param duration Duration of the meeting
   * @param from Start of the search period
   * @param to End of the search period
   * @param workingHoursOnly Whether to only suggest slots during working hours
   * @param excludeWeekend Whether to exclude weekends from suggestions
   * @param maxSuggestions Maximum number of suggestions to return
   * @param currentUserId Identifier of the current user performing the query
   * @return List of available TimeBlock options
   * @throws IllegalAccessException When user has no permission to access the required info
   */
  List<TimeBlock> suggestMeetingTime(List<Long> userIds,
                                     Duration duration,
                                     ZonedDateTime from,
                                     ZonedDateTime to,
                                     boolean workingHoursOnly,
                                     boolean excludeWeekend,
                                     int maxSuggestions,
                                     long currentUserId) throws IllegalAccessException;

  /**
   * Checks for scheduling conflicts for a set of users in a given time range
   *
   * @param userIds List of user IDs to check for conflicts
   * @param from Start of the time period
   * @param to End of the time period
   * @param currentUserId Identifier of the current user performing the query
   * @return AvailabilityConflicts object containing details about any conflicts found
   */
  AvailabilityConflicts getConflicts(List<Long> userIds,
                                     ZonedDateTime from,
                                     ZonedDateTime to,
                                     long currentUserId);

  /**
   * Ranks date options by availability of participants
   *
   * @param dateOptions List of date options to rank
   * @param participantIds List of participant user IDs
   * @param currentUserId ID of the user requesting the ranking
   * @return Ranked list of date options
   */
  List<EventDateOption> rankDateOptionsByAvailability(List<EventDateOption> dateOptions,
                                                     List<Long> participantIds,
                                                     long currentUserId);
}
