package org.welvelix.agenda.service;

import static org.welvelix.agenda.constant.EventAttendeeResponse.WAITING;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.exception.CapacityBelowAcceptedException;
import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.storage.AgendaEventAttendeeStorage;
import org.welvelix.agenda.storage.AgendaEventStorage;
import org.welvelix.agenda.util.Utils;

/**
 * The rules a write of an event holds on its capacity, checked under the lock of its step before
 * anything is written. A limit is held only by an open event of a space calendar that is no date
 * poll and that its attendees may not edit; it is never negative, nor below the Yes answers of a
 * date still to come. Closing an event takes its limit off, which seats its waiting list: that is
 * done only once confirmed.
 */
final class EventCapacityRules {

  static final String                      INVALID                  = "agenda.capacity.invalid";

  static final String                      NOT_ALLOWED              = "agenda.capacity.notAllowed";

  static final String                      CLOSE_NEEDS_CONFIRMATION = "agenda.capacity.closeNeedsConfirmation";

  private final AgendaEventStorage         eventStorage;

  private final AgendaEventAttendeeStorage attendeeStorage;

  private final AgendaCalendarService      calendarService;

  EventCapacityRules(AgendaEventStorage eventStorage,
                     AgendaEventAttendeeStorage attendeeStorage,
                     AgendaCalendarService calendarService) {
    this.eventStorage = eventStorage;
    this.attendeeStorage = attendeeStorage;
    this.calendarService = calendarService;
  }

  /**
   * @param value a capacity as written in a field
   * @return the capacity, 0 for no limit
   * @throws IllegalArgumentException agenda.capacity.invalid when it is no number or negative
   */
  static int parse(String value) {
    try {
      int capacity = Integer.parseInt(value);
      if (capacity >= 0) {
        return capacity;
      }
    } catch (NumberFormatException e) {
      // Refused below with the code of a negative capacity.
    }
    throw new IllegalArgumentException(INVALID);
  }

  /**
   * @throws IllegalArgumentException agenda.capacity.invalid when the capacity of the event is
   *           negative
   */
  static void checkValue(Event event) {
    if (capacity(event) < 0) {
      throw new IllegalArgumentException(INVALID);
    }
  }

  /**
   * @return whether the row of a date fills with its series: a date to come, neither cancelled,
   *         that holds the limit of the series
   */
  static boolean fillsWithSeries(Event series, Event row, SeriesDates dates) {
    return series.getStatus() != EventStatus.CANCELLED && row.getStatus() != EventStatus.CANCELLED && capacity(row) > 0
        && capacity(row) == capacity(series) && !dates.isOver(row);
  }

  static int capacity(Event event) {
    return event.getCapacity() == null ? 0 : event.getCapacity();
  }

  /**
   * @return whether the event may hold a limit: open, of a space calendar, no date poll, and its
   *         attendees may not edit it
   */
  boolean mayHoldCapacity(Event event) {
    if (!Boolean.TRUE.equals(event.getOpen()) || event.getStatus() == EventStatus.TENTATIVE || event.isAllowAttendeeToUpdate()) {
      return false;
    }
    Calendar calendar = calendarService.getCalendarById(event.getCalendarId());
    return calendar != null && calendarService.isSpaceCalendar(calendar);
  }

  /**
   * Holds the rules on a write, and gives the event written and the rows of its dates the
   * consequences. A closing, or a switch to a date poll, closes them and takes their limit off; a
   * new limit the event may not hold is taken off; a new limit reaches the dates to come whose
   * limit follows the series.
   *
   * @param stored the event as stored, the series for the row of a date not stored yet
   * @param written the event as it is to be written
   * @param rows the attendee rows of the event, of the date for the row of a date not stored yet
   * @param dateRows the rows of the dates of a series the write reaches
   * @param removedIdentityIds the attendees the write removes
   * @param confirmClose whether a closing that seats a waiting list is confirmed
   * @return the rows of dates whose capacity or open flag changed
   * @throws IllegalArgumentException agenda.capacity.invalid for a negative capacity,
   *           agenda.capacity.closeNeedsConfirmation for a closing not confirmed
   * @throws CapacityBelowAcceptedException for a capacity below the Yes answers of a date to come
   */
  List<Event> apply(Event stored,
                    Event written,
                    List<EventAttendee> rows,
                    List<Event> dateRows,
                    Set<Long> removedIdentityIds,
                    boolean confirmClose) {
    checkValue(written);
    List<EventAttendee> kept = rows.stream().filter(row -> !removedIdentityIds.contains(row.getIdentityId())).toList();
    boolean datePoll = written.getStatus() == EventStatus.TENTATIVE && stored.getStatus() != EventStatus.TENTATIVE;
    if (datePoll || (mayHoldCapacity(stored) && !mayHoldCapacity(written))) {
      if (!datePoll && !confirmClose && wouldPromote(written, kept, dateRows, removedIdentityIds)) {
        throw new IllegalArgumentException(CLOSE_NEEDS_CONFIRMATION);
      }
      written.setOpen(false);
      written.setCapacity(0);
      dateRows.forEach(row -> {
        row.setOpen(false);
        row.setCapacity(0);
      });
      return dateRows;
    }
    if (capacity(written) != capacity(stored) && capacity(written) > 0 && !mayHoldCapacity(written)) {
      written.setCapacity(0);
    }
    int capacity = capacity(written);
    if (capacity == capacity(stored)) {
      return List.of();
    }
    SeriesDates dates = isSeries(written) ? seriesDates(written) : null;
    List<Event> following = dates == null ? List.of()
                                          : dateRows.stream()
                                                    .filter(row -> capacity(row) == capacity(stored) && !dates.isOver(row))
                                                    .toList();
    if (capacity > 0) {
      checkFloor(written, capacity, kept, following, dates, removedIdentityIds);
    }
    following.forEach(row -> row.setCapacity(capacity));
    return following;
  }

  /**
   * @throws CapacityBelowAcceptedException when a date to come holds more Yes answers than the
   *           capacity: the first by start, named by its day in the series zone
   */
  private void checkFloor(Event written,
                          int capacity,
                          List<EventAttendee> kept,
                          List<Event> following,
                          SeriesDates dates,
                          Set<Long> removedIdentityIds) {
    if (dates == null) {
      if (SeatRule.acceptedAt(kept, null, 0) > capacity) {
        throw new CapacityBelowAcceptedException(null);
      }
      return;
    }
    List<ZonedDateTime> refusedStarts = new ArrayList<>();
    for (SeatStretch stretch : SeatRule.stretches(kept, null, null)) {
      ZonedDateTime date = dates.firstCountedDate(stretch.from(), stretch.until());
      if (date != null && SeatRule.acceptedAt(kept, date, 0) > capacity) {
        refusedStarts.add(date);
      }
    }
    for (Event row : following) {
      if (SeatRule.acceptedAt(keptRows(row.getId(), removedIdentityIds), null, 0) > capacity) {
        refusedStarts.add(dates.startOf(row));
      }
    }
    refusedStarts.stream().min(ZonedDateTime::compareTo).ifPresent(start -> {
      throw new CapacityBelowAcceptedException(start.withZoneSameInstant(Utils.getZone(written)).toLocalDate());
    });
  }

  /**
   * @return whether taking the limit off the event would seat somebody waiting: on the event, on a
   *         date to come of a series, or on the row of such a date
   */
  private boolean wouldPromote(Event written, List<EventAttendee> kept, List<Event> dateRows, Set<Long> removedIdentityIds) {
    if (!isSeries(written)) {
      Event series = written.getParentId() == 0 ? null : eventStorage.getEventById(written.getParentId());
      if (series != null && isSeries(series) && seriesDates(series).isOver(written)) {
        return false;
      }
      return kept.stream().anyMatch(row -> row.getResponse() == WAITING);
    }
    SeriesDates dates = seriesDates(written);
    return kept.stream()
               .anyMatch(row -> row.getResponse() == WAITING
                   && dates.firstCountedDate(row.getFromOccurrenceId(), row.getUntilOccurrenceId()) != null)
        || dateRows.stream()
                   .anyMatch(row -> !dates.isOver(row) && keptRows(row.getId(), removedIdentityIds).stream()
                                                                                                    .anyMatch(attendee -> attendee.getResponse() == WAITING));
  }

  private List<EventAttendee> keptRows(long eventId, Set<Long> removedIdentityIds) {
    return attendeeStorage.getEventAttendees(eventId)
                          .getEventAttendees()
                          .stream()
                          .filter(attendee -> !removedIdentityIds.contains(attendee.getIdentityId()))
                          .toList();
  }

  private SeriesDates seriesDates(Event series) {
    return new SeriesDates(series, () -> eventStorage.getExceptionalOccurrences(series.getId()), ZonedDateTime.now(ZoneOffset.UTC));
  }

  private static boolean isSeries(Event event) {
    return event.getRecurrence() != null && event.getParentId() == 0;
  }
}
