/*
 * Works out when users are busy and, from that, lists availability, suggests free meeting slots,
 * merges conflicts and ranks date options. Every query goes through getBusyEvents. It asks the
 * event service for one user's events over a period, in the zone of the period's start, and then
 * keeps only those that are not cancelled, that hold the user according to their answer at that
 * date, and that overlap the period. getAvailability and suggestMeetingTime first check that the
 * caller is a live user identity. The constants below shape the slots that suggestMeetingTime
 * proposes.
 */
package org.welvelix.agenda.service;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.model.AvailabilityConflicts;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventDateOption;
import org.welvelix.agenda.model.TimeBlock;
import org.welvelix.agenda.model.UserAvailability;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * Tells when users are busy: over the dates of the events they accepted or may come to, and of those
 * they created without answering them. A cancelled event keeps nobody busy. Anyone signed in may know
 * when another user is busy, but not by which event.
 */
public class AgendaAvailabilityServiceImpl implements AgendaAvailabilityService {

  /** A suggested slot within working hours lies in these hours of the zone of the search period. */
  private static final LocalTime           WORK_START        = LocalTime.of(9, 0);

  /**
   * Upper bound of working hours. A working-hours slot must end no later than this, on the same
   * local date it starts.
   */
  private static final LocalTime           WORK_END          = LocalTime.of(18, 0);

  /** Suggested slots start on a multiple of this length from the hour. */
  private static final int                 SLOT_STEP_MINUTES = 30;

  private final AgendaEventService         eventService;

  /**
   * Gives the attendee rows that apply at an event's date; keepsBusy reads the user's answer from
   * them.
   */
  private final AgendaEventAttendeeService attendeeService;

  private final IdentityManager            identityManager;

  public AgendaAvailabilityServiceImpl(AgendaEventService eventService,
                                       AgendaEventAttendeeService attendeeService,
                                       IdentityManager identityManager) {
    this.eventService = eventService;
    this.attendeeService = attendeeService;
    this.identityManager = identityManager;
  }

  @Override
  public List<UserAvailability> getAvailability(List<Long> userIds,
                                                ZonedDateTime from,
                                                ZonedDateTime to,
                                                long currentUserId) throws IllegalAccessException {
    // Refuses the call with IllegalAccessException before any event is read when the caller is not
    // a live user.
    checkUser(currentUserId);
    // Gives one entry per requested user, in request order, so a user listed twice appears twice.
    return userIds.stream().map(userId -> availability(userId, from, to)).toList();
  }

  @Override
  public List<TimeBlock> suggestMeetingTime(List<Long> userIds,
                                            Duration duration,
                                            ZonedDateTime from,
                                            ZonedDateTime to,
                                            boolean workingHoursOnly,
                                            boolean excludeWeekend,
                                            int maxSuggestions,
                                            long currentUserId) throws IllegalAccessException {
    checkUser(currentUserId);
    // Pools the busy blocks of all users into one list, so a slot must avoid every one of them and
    // a single busy participant rules it out.
    List<TimeBlock> busyTimes = userIds.stream().flatMap(userId -> getBusyTimes(userId, from, to).stream()).toList();
    List<TimeBlock> slots = new ArrayList<>();
    // The first candidate starts at the next half-hour mark at or after from; 10:07 becomes 10:30
    // and 10:00 stays 10:00.
    ZonedDateTime start = roundUp(from);
    // Stops once enough slots are found or when the next slot would end after to; a slot ending
    // exactly at to is still tried. A maxSuggestions of zero or less gives an empty list.
    while (slots.size() < maxSuggestions && !start.plus(duration).isAfter(to)) {
      // Event id 0: a suggested slot belongs to no event.
      TimeBlock slot = new TimeBlock(start, start.plus(duration), 0);
      if (fits(slot.getStart(), slot.getEnd(), workingHoursOnly, excludeWeekend)
          && busyTimes.stream().noneMatch(busy -> overlaps(busy.getStart(), busy.getEnd(), slot.getStart(), slot.getEnd()))) {
        slots.add(slot);
        // After a slot is accepted, the search resumes at the first mark at or after its end, so
        // suggestions never overlap. A 45-minute slot at 9:00 ends 9:45, and the next try is
        // 10:00.
        start = roundUp(slot.getEnd());
      } else {
        // A rejected start moves on by one 30-minute step.
        start = start.plusMinutes(SLOT_STEP_MINUTES);
      }
    }
    return slots;
  }

  @Override
  public AvailabilityConflicts getConflicts(List<Long> userIds, ZonedDateTime from, ZonedDateTime to, long currentUserId) {
    // Keeps only users who have at least one busy block in the period.
    List<UserAvailability> busyUsers = userIds.stream()
                                              .map(userId -> availability(userId, from, to))
                                              .filter(availability -> !availability.isAvailable())
                                              .toList();
    List<TimeBlock> busyTimes = new ArrayList<>();
    // Merges the blocks of all busy users after sorting them by start. A block that starts at or
    // before the end of the last merged block extends it, so blocks that merely touch also join:
    // 9:00–10:00 and 10:00–11:00 become 9:00–11:00.
    busyUsers.stream()
             .flatMap(availability -> availability.getBusyTimes().stream())
             .sorted(Comparator.comparing(TimeBlock::getStart))
             .forEach(block -> {
               TimeBlock last = busyTimes.isEmpty() ? null : busyTimes.get(busyTimes.size() - 1);
               if (last != null && !block.getStart().isAfter(last.getEnd())) {
                 last.setEnd(block.getEnd().isAfter(last.getEnd()) ? block.getEnd() : last.getEnd());
                 // A merged block can span several events, so it carries event id 0, even when
                 // both blocks came from the same event.
                 last.setEventId(0);
               } else {
                 // Stores a copy, so extending it later leaves the user's own block in busyUsers
                 // unchanged.
                 busyTimes.add(new TimeBlock(block.getStart(), block.getEnd(), block.getEventId()));
               }
             });
    return new AvailabilityConflicts(busyUsers, busyTimes);
  }

  /**
   * @return the options, those that most participants are free for first, in their order otherwise
   */
  @Override
  public List<EventDateOption> rankDateOptionsByAvailability(List<EventDateOption> dateOptions,
                                                            List<Long> participantIds,
                                                            long currentUserId) {
    // Scores each option by how many participants have no busy block over its dates, then sorts by
    // that score from highest to lowest. Because the sort is stable, ties keep their input order.
    // Each option costs one busy lookup per participant.
    return dateOptions.stream()
                      .sorted(Comparator.comparingLong((EventDateOption option) -> participantIds.stream()
                                                                                                 .filter(userId -> getBusyTimes(userId,
                                                                                                                                option.getStart(),
                                                                                                                                option.getEnd()).isEmpty())
                                                                                                 .count())
                                        .reversed())
                      .toList();
  }

  /**
   * @param identityId a user
   * @param from start of the period
   * @param to end of the period
   * @return the events and dates of series of the period that keep the user busy, in the zone of
   *         the period's start
   */
  public List<Event> getBusyEvents(long identityId, ZonedDateTime from, ZonedDateTime to) {
    // The overlap test keeps only events that share time with the period; an event ending exactly
    // at from, or starting exactly at to, is dropped.
    return eventService.getEvents(identityId, null, from, to, from.getZone(), 0)
                       .stream()
                       .filter(event -> event.getStatus() != EventStatus.CANCELLED && keepsBusy(event, identityId)
                           && overlaps(event.getStart(), event.getEnd(), from, to))
                       .toList();
  }

  /**
   * Treats intervals as half-open: they overlap only when each starts before the other ends, so
   * 9:00–10:00 and 10:00–11:00 do not overlap.
   */
  static boolean overlaps(ZonedDateTime start, ZonedDateTime end, ZonedDateTime otherStart, ZonedDateTime otherEnd) {
    return start.isBefore(otherEnd) && otherStart.isBefore(end);
  }

  private boolean keepsBusy(Event event, long identityId) {
    // Takes the first row of the user among the rows serving the event's date. No, waiting and
    // unanswered rows leave the user free.
    EventAttendee attendee = attendeeService.getDateAttendees(event)
                                            .stream()
                                            .filter(row -> row.getIdentityId() == identityId)
                                            .findFirst()
                                            .orElse(null);
    if (attendee == null) {
      // A creator with no attendee row counts as busy; a creator who has a row follows the answer
      // on that row.
      return event.getCreatorId() == identityId;
    }
    return attendee.getResponse() == EventAttendeeResponse.ACCEPTED
        || attendee.getResponse() == EventAttendeeResponse.TENTATIVE;
  }

  private UserAvailability availability(long userId, ZonedDateTime from, ZonedDateTime to) {
    List<TimeBlock> busyTimes = getBusyTimes(userId, from, to);
    // A user is available only when no busy block overlaps the period.
    return new UserAvailability(userId, busyTimes.isEmpty(), busyTimes);
  }

  private List<TimeBlock> getBusyTimes(long userId, ZonedDateTime from, ZonedDateTime to) {
    // A date of a series (non-zero parentId) is labelled with the series id, so every date of one
    // series shares an id; any other event keeps its own id.
    return getBusyEvents(userId, from, to).stream()
                                          .map(event -> new TimeBlock(event.getStart(),
                                                                      event.getEnd(),
                                                                      event.getParentId() == 0 ? event.getId()
                                                                                               : event.getParentId()))
                                          .toList();
  }

  private void checkUser(long userId) throws IllegalAccessException {
    Identity identity = identityManager.getIdentity(userId);
    // Refuses deleted identities and space identities as well as unknown ids.
    if (identity == null || identity.isDeleted() || identity.isSpace()) {
      throw new IllegalAccessException("Only a user may know when others are busy");
    }
  }

  private static boolean fits(ZonedDateTime start, ZonedDateTime end, boolean workingHoursOnly, boolean excludeWeekend) {
    // Reads the weekday at the start and at the last instant before the end. A slot ending exactly
    // at midnight is therefore judged by the day it ran on: Friday 23:00 to Saturday 00:00 passes.
    if (excludeWeekend && (isWeekend(start.getDayOfWeek()) || isWeekend(end.minusNanos(1).getDayOfWeek()))) {
      return false;
    }
    // Working hours require a start at or after 9:00, an end at or before 18:00, and both on the
    // same local date; 17:30–18:00 fits, 17:30–18:30 does not.
    return !workingHoursOnly || (!start.toLocalTime().isBefore(WORK_START) && !end.toLocalTime().isAfter(WORK_END)
        && end.toLocalDate().equals(start.toLocalDate()));
  }

  private static boolean isWeekend(DayOfWeek day) {
    return day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY;
  }

  /**
   * @return the date, or the next start of a slot after it
   */
  private static ZonedDateTime roundUp(ZonedDateTime date) {
    ZonedDateTime hour = date.truncatedTo(ChronoUnit.HOURS);
    // Counts the whole steps from the hour needed to reach or pass the date, using a ceiling
    // division in nanoseconds. At 10:07, (7 min + 30 min − 1 ns) / 30 min = 1 step, giving 10:30;
    // at exactly 10:30 it is also 1 step, so 10:30 stays.
    long steps = (Duration.between(hour, date).toNanos() + Duration.ofMinutes(SLOT_STEP_MINUTES).toNanos() - 1)
        / Duration.ofMinutes(SLOT_STEP_MINUTES).toNanos();
    return hour.plusMinutes(steps * SLOT_STEP_MINUTES);
  }
}
