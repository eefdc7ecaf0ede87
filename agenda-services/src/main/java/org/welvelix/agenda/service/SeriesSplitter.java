package org.welvelix.agenda.service;

import static org.welvelix.agenda.constant.EventAttendeeResponse.NEEDS_ACTION;
import static org.welvelix.agenda.constant.EventAttendeeResponse.WAITING;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.welvelix.agenda.constant.AgendaEventModificationType;
import org.welvelix.agenda.constant.EventRecurrenceFrequency;
import org.welvelix.agenda.constant.EventRecurrenceType;
import org.welvelix.agenda.exception.AgendaException;
import org.welvelix.agenda.exception.AgendaExceptionType;
import org.welvelix.agenda.exception.CapacityBelowAcceptedException;
import org.welvelix.agenda.model.AgendaEventModification;
import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventConference;
import org.welvelix.agenda.model.EventRecurrence;
import org.welvelix.agenda.model.EventReminder;
import org.welvelix.agenda.model.EventSplit;
import org.welvelix.agenda.storage.AgendaEventAttendeeStorage;
import org.welvelix.agenda.storage.AgendaEventStorage;
import org.welvelix.agenda.util.DecideContext;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.agenda.util.Utils;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * Splits a series at one of its dates, under the lock of the series. The series ends on the date
 * before. A continuation, in the series calendar and of the series creator, takes the changes asked
 * and the dates from the split date on, with the attendee rows in force there, the links, the
 * reminders and the rows the series stores for those dates. When a date moves, or the change names
 * a zone the series was neither stored nor read in, the answers restart but the requester's, whose
 * reminders alone follow.
 */
class SeriesSplitter {

  /** The most dates of a continuation compared with the series' to tell whether a date moves. */
  private static final int                   COMPARED_DATES = 1000;

  private final AgendaEventServiceImpl       eventService;

  private final AgendaEventStorage           eventStorage;

  private final AgendaEventAttendeeStorage   attendeeStorage;

  private final AgendaEventAttendeeService   attendeeService;

  private final AgendaCalendarService        calendarService;

  private final AgendaEventConferenceService conferenceService;

  private final AgendaEventReminderService   reminderService;

  private final ListenerService              listenerService;

  SeriesSplitter(AgendaEventServiceImpl eventService,
                 AgendaEventStorage eventStorage,
                 AgendaEventAttendeeStorage attendeeStorage,
                 AgendaEventAttendeeService attendeeService,
                 AgendaCalendarService calendarService,
                 AgendaEventConferenceService conferenceService,
                 AgendaEventReminderService reminderService,
                 ListenerService listenerService) {
    this.eventService = eventService;
    this.eventStorage = eventStorage;
    this.attendeeStorage = attendeeStorage;
    this.attendeeService = attendeeService;
    this.calendarService = calendarService;
    this.conferenceService = conferenceService;
    this.reminderService = reminderService;
    this.listenerService = listenerService;
  }

  /**
   * @see AgendaEventService#splitEvent(long, EventSplit, ZonedDateTime, boolean, boolean, long)
   */
  Event split(long seriesId,
              EventSplit split,
              ZonedDateTime splitFrom,
              boolean sendInvitation,
              boolean confirmClose,
              long userIdentityId) throws IllegalAccessException, AgendaException {
    Event series = eventStorage.getEventById(seriesId);
    if (series == null) {
      throw new AgendaException(AgendaExceptionType.EVENT_NOT_FOUND);
    }
    long continuationId = new DecideSteps(eventStorage).decide(DecideSteps.targetOf(series), () -> {
      Event locked = eventStorage.getEventById(seriesId);
      if (locked == null) {
        throw new AgendaException(AgendaExceptionType.EVENT_NOT_FOUND);
      }
      return splitLocked(locked, split, splitFrom, sendInvitation, confirmClose, userIdentityId);
    }, IllegalAccessException.class, AgendaException.class);
    return eventStorage.getEventById(continuationId);
  }

  /**
   * Checks the split, then writes it: every refusal comes before the first write.
   *
   * @return the id of the continuation
   */
  private long splitLocked(Event series,
                           EventSplit split,
                           ZonedDateTime splitFrom,
                           boolean sendInvitation,
                           boolean confirmClose,
                           long userIdentityId) throws IllegalAccessException {
    Calendar calendar = calendarService.getCalendarById(series.getCalendarId());
    if (!eventService.canUpdateEvent(series, userIdentityId) || calendar == null
        || !calendarService.canCreateEvent(calendar, userIdentityId)) {
      throw new IllegalAccessException("User " + userIdentityId + " may not split event " + series.getId());
    }
    Event splitDate = series.getRecurrence() == null || series.getParentId() != 0 ? null
                                                                                  : Utils.getRuleDate(series, splitFrom);
    List<ZonedDateTime> keptDates = splitDate == null ? List.of()
                                                      : dateIds(series, null, splitDate.getOccurrence().getId(), 0);
    if (keptDates.isEmpty()) {
      throw new IllegalArgumentException("agenda.seriesSplit.notAllowed");
    }
    Utils.checkConferenceUrls(split.conferences());
    ZonedDateTime from = splitDate.getOccurrence().getId();
    ZoneId seriesZone = Utils.getZone(series);
    ZoneId namedZone = split.event().getTimeZoneId();
    boolean otherZone = namedZone != null && !sameZone(namedZone, seriesZone)
        && (split.readZone() == null || !sameZone(namedZone, split.readZone()));
    Event continuation = continuation(series, split, splitDate, otherZone ? namedZone : seriesZone, keptDates.size());
    continuation.setModifierId(userIdentityId);
    boolean moved = otherZone || !givenBySeries(series, continuation, from);

    Set<Long> removed = split.removedIdentityIds() == null ? Set.of() : split.removedIdentityIds();
    List<Long> added = split.addedIdentityIds() == null ? List.of()
                                                        : split.addedIdentityIds()
                                                               .stream()
                                                               .filter(identityId -> !removed.contains(identityId))
                                                               .toList();
    List<EventAttendee> seriesRows = attendeeStorage.getEventAttendees(series.getId()).getEventAttendees();
    List<EventAttendee> carried = carriedRows(seriesRows, from, removed, added, moved, userIdentityId);
    List<Event> laterDates = eventStorage.getExceptionalOccurrences(series.getId())
                                         .stream()
                                         .filter(dateRow -> atOrAfter(series, dateRow.getOccurrence().getId(), from))
                                         .toList();
    List<Event> movedDates = laterDates.stream()
                                       .filter(dateRow -> Utils.getRuleDate(continuation, dateRow.getOccurrence().getId()) != null)
                                       .toList();

    boolean guestAdded = added.stream().anyMatch(SeriesSplitter::isGuest);
    if (guestAdded && (Boolean.TRUE.equals(continuation.getOpen())
        || (!continuation.isAllowAttendeeToInvite() && !continuation.isAllowAttendeeToUpdate()
            && movedDates.stream().anyMatch(dateRow -> Boolean.TRUE.equals(dateRow.getOpen()))))) {
      throw new IllegalArgumentException("agenda.openEvent.externalGuestNotAllowed");
    }
    boolean closing = (Boolean.TRUE.equals(series.getOpen()) && !Boolean.TRUE.equals(continuation.getOpen()))
        || (!series.isAllowAttendeeToUpdate() && continuation.isAllowAttendeeToUpdate());
    if (closing) {
      boolean waiting = carried.stream().anyMatch(row -> row.getResponse() == WAITING)
          || movedDates.stream().anyMatch(dateRow -> rows(dateRow.getId()).stream().anyMatch(row -> row.getResponse() == WAITING));
      if (waiting && !confirmClose) {
        throw new IllegalArgumentException(EventCapacityRules.CLOSE_NEEDS_CONFIRMATION);
      }
      continuation.setCapacity(0);
    }
    checkLimit(series, continuation, carried, movedDates);

    continuation.setCapacityReachedDate(capacity(continuation) == capacity(series) && !moved ? series.getCapacityReachedDate()
                                                                                          : null);
    Event created = eventStorage.createEvent(continuation);
    for (EventAttendee row : carried) {
      row.setEventId(created.getId());
      attendeeStorage.saveEventAttendee(row, created.getId());
    }
    eventService.saveCopies(created,
                            split.conferences() == null ? copiedConferences(series) : split.conferences(),
                            copiedReminders(series, split, carried, moved, userIdentityId));
    moveDates(series, created, laterDates, movedDates, removed, added, guestAdded, closing);
    shorten(series, seriesRows, from, keptDates, userIdentityId);

    // The waiting lists take the seats the new limit frees, and a date full of the answers carried
    // marks the continuation, which is not told as a limit reached by an answer would be
    AgendaEventAttendeeServiceImpl attendeeServiceImpl = (AgendaEventAttendeeServiceImpl) attendeeService;
    attendeeServiceImpl.seatWaitingList(created.getId());
    movedDates.forEach(dateRow -> attendeeServiceImpl.seatWaitingList(dateRow.getId()));

    AgendaEventModification creation = new AgendaEventModification(created.getId(),
                                                                   created.getCalendarId(),
                                                                   userIdentityId,
                                                                   Set.of(AgendaEventModificationType.ADDED,
                                                                          AgendaEventModificationType.SPLIT));
    AgendaEventModification shortening = new AgendaEventModification(series.getId(),
                                                                     series.getCalendarId(),
                                                                     userIdentityId,
                                                                     Set.of(AgendaEventModificationType.UPDATED));
    DecideContext.queue(() -> listenerService.broadcast(AgendaEventServiceImpl.EVENT_CREATED, creation, null));
    DecideContext.queue(() -> listenerService.broadcast(AgendaEventServiceImpl.EVENT_UPDATED, shortening, null));
    if (sendInvitation) {
      // With no date moved, the attendees are told of a change of the event they know
      Map<Long, EventAttendee> invited = new LinkedHashMap<>();
      rows(created.getId()).forEach(row -> invited.putIfAbsent(row.getIdentityId(), row));
      attendeeService.sendInvitations(created,
                                      new ArrayList<>(invited.values()),
                                      new AgendaEventModification(created.getId(),
                                                                  created.getCalendarId(),
                                                                  userIdentityId,
                                                                  Set.of(moved ? AgendaEventModificationType.ADDED
                                                                               : AgendaEventModificationType.UPDATED,
                                                                         AgendaEventModificationType.SPLIT)));
    }
    return created.getId();
  }

  /**
   * @return the continuation as it is to be stored, but its modifier: the changes asked, in the
   *         series calendar, for its creator; a start, end, state or limit left out continues the
   *         series'
   */
  private Event continuation(Event series, EventSplit split, Event splitDate, ZoneId zone, int keptDateCount) {
    Event edits = split.event();
    Event continuation = edits.clone();
    continuation.setId(0);
    continuation.setParentId(0);
    continuation.setOccurrence(null);
    continuation.setCalendarId(series.getCalendarId());
    continuation.setCreatorId(series.getCreatorId());
    continuation.setCreated(ZonedDateTime.now(ZoneOffset.UTC));
    continuation.setUpdated(null);
    continuation.setTimeZoneId(zone);
    if (edits.getStart() == null) {
      continuation.setStart(splitDate.getStart());
      continuation.setEnd(splitDate.getEnd());
    } else if (edits.getEnd() == null) {
      continuation.setEnd(edits.getStart().plus(Duration.between(series.getStart(), series.getEnd())));
    }
    if (!continuation.isAllDay()) {
      continuation.setStart(continuation.getStart().withZoneSameInstant(zone));
      continuation.setEnd(continuation.getEnd().withZoneSameInstant(zone));
    }
    continuation.setStatus(edits.getStatus() == null ? series.getStatus() : edits.getStatus());
    continuation.setAvailability(edits.getAvailability() == null ? series.getAvailability() : edits.getAvailability());
    continuation.setOpen(edits.getOpen() == null ? series.getOpen() : edits.getOpen());
    continuation.setCapacity(edits.getCapacity() == null ? series.getCapacity() : edits.getCapacity());
    AgendaEventServiceImpl.normalize(continuation);
    continuation.setRecurrence(rule(series, edits.getRecurrence(), continuation, splitDate, keptDateCount, split.readZone()));
    return continuation;
  }

  /**
   * The rule of the continuation: the one asked, else the series'. The dates the series kept are
   * taken off a count left as the series had it. With no rule asked, a first date moved to another
   * day moves the day the rule names in its period. A weekly or monthly rule asked on other days
   * than the series', written as read in another zone, names the day of the start there: it names
   * the day of the start in the event zone instead.
   */
  private static EventRecurrence rule(Event series,
                                      EventRecurrence asked,
                                      Event continuation,
                                      Event splitDate,
                                      int keptDateCount,
                                      ZoneId readZone) {
    EventRecurrence seriesRule = series.getRecurrence();
    EventRecurrence rule = (asked == null ? seriesRule : asked).clone();
    rule.setId(0);
    rule.setRrule(null);
    if (seriesRule.getCount() > 0 && rule.getCount() == seriesRule.getCount()) {
      rule.setCount(seriesRule.getCount() - keptDateCount);
    }
    ZoneId zone = continuation.getTimeZoneId();
    LocalDate day = continuation.getStart().withZoneSameInstant(zone).toLocalDate();
    EventRecurrenceFrequency frequency = rule.getFrequency();
    if (asked == null) {
      LocalDate seriesDay = splitDate.getStart().withZoneSameInstant(Utils.getZone(series)).toLocalDate();
      if (frequency == EventRecurrenceFrequency.WEEKLY) {
        rule.setByDay(replaced(rule.getByDay(), weekday(seriesDay), weekday(day)));
      } else if (frequency == EventRecurrenceFrequency.MONTHLY || frequency == EventRecurrenceFrequency.YEARLY) {
        rule.setByMonthDay(replaced(rule.getByMonthDay(),
                                    String.valueOf(seriesDay.getDayOfMonth()),
                                    String.valueOf(day.getDayOfMonth())));
        if (frequency == EventRecurrenceFrequency.YEARLY) {
          rule.setByMonth(replaced(rule.getByMonth(),
                                   String.valueOf(seriesDay.getMonthValue()),
                                   String.valueOf(day.getMonthValue())));
        }
      }
    } else if (readZone != null && !continuation.isAllDay() && rule.getType() != EventRecurrenceType.CUSTOM
        && rule.getType() != EventRecurrenceType.WEEK_DAYS && !sameZone(readZone, zone)) {
      LocalDate readDay = continuation.getStart().withZoneSameInstant(readZone).toLocalDate();
      if (frequency == EventRecurrenceFrequency.WEEKLY && !sameValues(rule.getByDay(), seriesRule.getByDay())) {
        rule.setByDay(replaced(rule.getByDay(), weekday(readDay), weekday(day)));
      } else if (frequency == EventRecurrenceFrequency.MONTHLY
          && !sameValues(rule.getByMonthDay(), seriesRule.getByMonthDay())) {
        rule.setByMonthDay(replaced(rule.getByMonthDay(),
                                    String.valueOf(readDay.getDayOfMonth()),
                                    String.valueOf(day.getDayOfMonth())));
      }
    }
    return rule;
  }

  /**
   * @return the rows of the continuation: each row in force from the split date on, from its first
   *         date when it starts before, but the removed attendees', restarted as one unanswered row
   *         when a date moves, but the requester's; then a row unanswered for each attendee added
   *         who has none
   */
  private static List<EventAttendee> carriedRows(List<EventAttendee> seriesRows,
                                                 ZonedDateTime from,
                                                 Set<Long> removed,
                                                 List<Long> added,
                                                 boolean moved,
                                                 long userIdentityId) {
    List<EventAttendee> carried = new ArrayList<>();
    Set<Long> attendees = new LinkedHashSet<>();
    for (EventAttendee row : seriesRows) {
      long identityId = row.getIdentityId();
      if (removed.contains(identityId) || (row.getUntilOccurrenceId() != null && !row.getUntilOccurrenceId().isAfter(from))) {
        continue;
      }
      if (!moved || identityId == userIdentityId) {
        ZonedDateTime rowFrom = row.getFromOccurrenceId() == null || !row.getFromOccurrenceId().isAfter(from) ? null
                                                                                                             : row.getFromOccurrenceId();
        carried.add(new EventAttendee(0,
                                      0,
                                      identityId,
                                      rowFrom,
                                      row.getUntilOccurrenceId(),
                                      row.getResponse(),
                                      row.getResponseDate()));
      } else if (!attendees.contains(identityId)) {
        carried.add(new EventAttendee(0, 0, identityId, NEEDS_ACTION));
      }
      attendees.add(identityId);
    }
    added.stream().filter(attendees::add).forEach(identityId -> carried.add(new EventAttendee(0, 0, identityId, NEEDS_ACTION)));
    return carried;
  }

  /**
   * Refuses a limit below the Yes answers of a date of the continuation, its rows or the rows of
   * its stored dates that follow the series limit.
   *
   * @throws CapacityBelowAcceptedException with the first day refused, in the event zone
   */
  private void checkLimit(Event series, Event continuation, List<EventAttendee> carried, List<Event> movedDates) {
    int limit = capacity(continuation);
    if (limit == 0) {
      return;
    }
    ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
    ZoneId zone = Utils.getZone(continuation);
    LocalDate refused = null;
    for (SeatStretch stretch : SeatRule.stretches(carried, null, null)) {
      Event date = Utils.findDate(continuation,
                                  stretch.from(),
                                  stretch.until(),
                                  candidate -> candidate.getEnd().isAfter(now)
                                      && Utils.findDateRow(continuation, movedDates, candidate.getOccurrence().getId()) == null);
      if (date != null && SeatRule.acceptedAt(carried, date.getOccurrence().getId(), 0) > limit) {
        refused = earliest(refused, Utils.getSeriesDate(continuation, date.getOccurrence().getId()));
      }
    }
    for (Event dateRow : movedDates) {
      if (capacity(dateRow) == capacity(series) && dateRow.getEnd().isAfter(now)
          && SeatRule.acceptedAt(rows(dateRow.getId()), null, 0) > limit) {
        refused = earliest(refused, dateRow.getStart().withZoneSameInstant(zone).toLocalDate());
      }
    }
    if (refused != null) {
      throw new CapacityBelowAcceptedException(refused);
    }
  }

  /**
   * Puts the stored dates from the split date on under the continuation, or deletes those its rule
   * no longer gives. They take the attendees added and lose those removed; they close with the
   * continuation, take its limit when they follow the series', and close to take an email guest.
   */
  private void moveDates(Event series,
                         Event continuation,
                         List<Event> laterDates,
                         List<Event> movedDates,
                         Set<Long> removed,
                         List<Long> added,
                         boolean guestAdded,
                         boolean closing) {
    for (Event dateRow : laterDates) {
      if (!movedDates.contains(dateRow)) {
        eventStorage.deleteEventById(dateRow.getId());
        continue;
      }
      Event changed = dateRow.clone();
      if (closing) {
        changed.setOpen(Boolean.TRUE.equals(dateRow.getOpen()) && Boolean.TRUE.equals(continuation.getOpen()));
        changed.setAllowAttendeeToUpdate(dateRow.isAllowAttendeeToUpdate() || continuation.isAllowAttendeeToUpdate());
        changed.setCapacity(0);
      } else if (capacity(dateRow) == capacity(series)) {
        changed.setCapacity(continuation.getCapacity());
      }
      if (guestAdded) {
        changed.setOpen(false);
      }
      if (!changed.equals(dateRow)) {
        eventStorage.updateEvent(changed);
      }
      List<EventAttendee> dateAttendees = rows(dateRow.getId());
      dateAttendees.stream()
                   .filter(row -> removed.contains(row.getIdentityId()))
                   .forEach(row -> attendeeStorage.removeEventAttendee(row.getId()));
      added.stream()
           .filter(identityId -> dateAttendees.stream().noneMatch(row -> row.getIdentityId() == identityId))
           .forEach(identityId -> attendeeStorage.saveEventAttendee(new EventAttendee(0, dateRow.getId(), identityId, NEEDS_ACTION),
                                                                    dateRow.getId()));
    }
    eventStorage.setParent(movedDates.stream().map(Event::getId).toList(), continuation.getId());
  }

  /**
   * Ends the series on its last date before the split date: its rule ends that day, its rows end at
   * the split date, and those starting from it on are removed.
   */
  private void shorten(Event series,
                       List<EventAttendee> seriesRows,
                       ZonedDateTime from,
                       List<ZonedDateTime> keptDates,
                       long userIdentityId) {
    for (EventAttendee row : seriesRows) {
      if (row.getFromOccurrenceId() != null && !row.getFromOccurrenceId().isBefore(from)) {
        attendeeStorage.removeEventAttendee(row.getId());
      } else if (row.getUntilOccurrenceId() == null || row.getUntilOccurrenceId().isAfter(from)) {
        EventAttendee ended = row.clone();
        ended.setUntilOccurrenceId(from);
        attendeeStorage.saveEventAttendee(ended, series.getId());
      }
    }
    Event shortened = series.clone();
    shortened.getRecurrence().setCount(0);
    shortened.getRecurrence().setUntil(Utils.getSeriesDate(series, keptDates.get(keptDates.size() - 1)));
    shortened.setModifierId(userIdentityId);
    eventStorage.updateEvent(shortened);
  }

  /**
   * @return the links of the series, but those running a script, stored before they were refused
   */
  private List<EventConference> copiedConferences(Event series) {
    return conferenceService.getEventConferences(series.getId())
                            .stream()
                            .filter(conference -> !Utils.isScriptUrl(conference.getUrl()))
                            .toList();
  }

  /**
   * @return the reminders of the continuation: the requester's, as asked or else as the series had
   *         them, and those of the attendees carried when no date moves
   */
  private List<EventReminder> copiedReminders(Event series,
                                              EventSplit split,
                                              List<EventAttendee> carried,
                                              boolean moved,
                                              long userIdentityId) {
    Set<Long> attendees = carried.stream().map(EventAttendee::getIdentityId).collect(Collectors.toSet());
    List<EventReminder> reminders = new ArrayList<>();
    for (EventReminder reminder : reminderService.getEventReminders(series.getId())) {
      if (reminder.getReceiverId() == userIdentityId ? split.reminders() == null
                                                     : !moved && attendees.contains(reminder.getReceiverId())) {
        reminders.add(reminder);
      }
    }
    if (split.reminders() != null) {
      split.reminders()
           .forEach(reminder -> reminders.add(new EventReminder(0,
                                                                0,
                                                                userIdentityId,
                                                                reminder.getBefore(),
                                                                reminder.getBeforePeriodType(),
                                                                null)));
    }
    return reminders;
  }

  /**
   * @return whether every date of the continuation, up to {@value #COMPARED_DATES}, is a date of the
   *         series
   */
  private static boolean givenBySeries(Event series, Event continuation, ZonedDateTime from) {
    List<ZonedDateTime> dates = dateIds(continuation, null, null, COMPARED_DATES);
    if (dates.isEmpty()) {
      return true;
    }
    Set<Instant> seriesDates = dateIds(series, from, dates.get(dates.size() - 1).plusSeconds(1), 0).stream()
                                                                                                   .map(ZonedDateTime::toInstant)
                                                                                                   .collect(Collectors.toSet());
    return dates.stream().allMatch(date -> seriesDates.contains(date.toInstant()));
  }

  /**
   * @param max the most dates, 0 for all: the rule must end, or the range
   * @return the identifiers of the dates of a series in the range, the end excluded
   */
  private static List<ZonedDateTime> dateIds(Event series, ZonedDateTime from, ZonedDateTime until, int max) {
    List<ZonedDateTime> dateIds = new ArrayList<>();
    Utils.findDate(series, from, until, date -> {
      dateIds.add(date.getOccurrence().getId());
      return max > 0 && dateIds.size() >= max;
    });
    return dateIds;
  }

  private List<EventAttendee> rows(long eventId) {
    return attendeeStorage.getEventAttendees(eventId).getEventAttendees();
  }

  private static boolean isGuest(long identityId) {
    Identity identity = ExoContainerContext.getService(IdentityManager.class).getIdentity(String.valueOf(identityId));
    return NotificationUtils.isGuest(identity);
  }

  private static boolean atOrAfter(Event series, ZonedDateTime occurrenceId, ZonedDateTime from) {
    return occurrenceId.isAfter(from) || Utils.isSameDate(series, occurrenceId, from);
  }

  /**
   * @return whether two zones keep the same clock, such as UTC named as a region or as an offset
   */
  private static boolean sameZone(ZoneId zone, ZoneId other) {
    return zone.normalized().equals(other.normalized());
  }

  private static boolean sameValues(List<String> values, List<String> others) {
    return new HashSet<>(values == null ? List.of() : values).equals(new HashSet<>(others == null ? List.of() : others));
  }

  /**
   * @return the values with one replaced in its place, a replacement already there merging with it
   */
  private static List<String> replaced(List<String> values, String value, String replacement) {
    if (values == null) {
      return null;
    }
    List<String> replaced = new ArrayList<>();
    for (String kept : values) {
      String written = kept.equals(value) ? replacement : kept;
      if (!replaced.contains(written)) {
        replaced.add(written);
      }
    }
    return replaced;
  }

  private static String weekday(LocalDate day) {
    return day.getDayOfWeek().name().substring(0, 2);
  }

  private static int capacity(Event event) {
    return event.getCapacity() == null ? 0 : event.getCapacity();
  }

  private static LocalDate earliest(LocalDate day, LocalDate other) {
    return day == null || other.isBefore(day) ? other : day;
  }
}
