package org.welvelix.agenda.service;

import static org.welvelix.agenda.constant.EventAttendeeResponse.ACCEPTED;
import static org.welvelix.agenda.constant.EventAttendeeResponse.WAITING;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.model.EventAttendee;

/**
 * The seat rule over the attendee rows of one event: a Yes takes a free seat or waits for one, and
 * a range of dates is decided at the dates whose seats count. Bounds are compared by instant.
 */
final class SeatRule {

  private SeatRule() {
  }

  /**
   * @param rows the attendee rows
   * @param date a date, null for any
   * @param excludedIdentityId an identity whose rows are left out, 0 for none
   * @return the number of Yes rows covering the date
   */
  static int acceptedAt(List<EventAttendee> rows, ZonedDateTime date, long excludedIdentityId) {
    return (int) rows.stream()
                     .filter(row -> row.getResponse() == ACCEPTED && row.getIdentityId() != excludedIdentityId
                         && coversDate(row, date))
                     .count();
  }

  /**
   * @return whether the row covers the date: from its start, included, to its end, excluded
   */
  static boolean coversDate(EventAttendee row, ZonedDateTime date) {
    return date == null || ((row.getFromOccurrenceId() == null || !date.isBefore(row.getFromOccurrenceId()))
        && (row.getUntilOccurrenceId() == null || date.isBefore(row.getUntilOccurrenceId())));
  }

  /**
   * @param asked the answer asked
   * @param previous the seat answer the attendee held, null for none
   * @param limit the seats, 0 for no limit
   * @param count the seats the others take
   * @return the answer decided: a seat held is kept, a Yes or a wait takes a free seat, else waits
   */
  static EventAttendeeResponse decide(EventAttendeeResponse asked, EventAttendeeResponse previous, int limit, int count) {
    if (asked != ACCEPTED && asked != WAITING) {
      return asked;
    }
    if (limit <= 0 || previous == ACCEPTED) {
      return ACCEPTED;
    }
    if (previous == WAITING) {
      return WAITING;
    }
    return count < limit ? ACCEPTED : WAITING;
  }

  /**
   * @return the range cut at each bound of a Yes row lying inside it, in order
   */
  static List<SeatStretch> stretches(List<EventAttendee> rows, ZonedDateTime from, ZonedDateTime until) {
    List<ZonedDateTime> cuts = new ArrayList<>();
    for (EventAttendee row : rows) {
      if (row.getResponse() == ACCEPTED) {
        for (ZonedDateTime bound : new ZonedDateTime[] { row.getFromOccurrenceId(), row.getUntilOccurrenceId() }) {
          if (bound != null && (from == null || bound.isAfter(from)) && (until == null || bound.isBefore(until))
              && cuts.stream().noneMatch(bound::isEqual)) {
            cuts.add(bound);
          }
        }
      }
    }
    cuts.sort(Comparator.naturalOrder());
    List<SeatStretch> stretches = new ArrayList<>();
    ZonedDateTime start = from;
    for (ZonedDateTime cut : cuts) {
      stretches.add(new SeatStretch(start, cut));
      start = cut;
    }
    stretches.add(new SeatStretch(start, until));
    return stretches;
  }

  /**
   * Decides each stretch: at its counted date when it has one, else by the seat held over it, else
   * as the nearest earlier counted date, else the nearest later one. Adjacent stretches decided
   * alike make one piece.
   *
   * @param defaultAnswer the answer of every stretch not held when none has a counted date
   */
  static List<SeatPiece> pieces(List<SeatStretch> stretches,
                                Function<SeatStretch, ZonedDateTime> countedDate,
                                Function<ZonedDateTime, EventAttendeeResponse> decision,
                                Predicate<SeatStretch> held,
                                EventAttendeeResponse defaultAnswer) {
    List<ZonedDateTime> counted = stretches.stream().map(countedDate).toList();
    List<EventAttendeeResponse> decisions = counted.stream().map(date -> date == null ? null : decision.apply(date)).toList();
    List<SeatPiece> pieces = new ArrayList<>();
    for (int i = 0; i < stretches.size(); i++) {
      SeatStretch stretch = stretches.get(i);
      EventAttendeeResponse response = decisions.get(i);
      if (response == null) {
        response = held.test(stretch) ? ACCEPTED : neighbourDecision(decisions, i, defaultAnswer);
      }
      SeatPiece last = pieces.isEmpty() ? null : pieces.get(pieces.size() - 1);
      if (last != null && last.response() == response) {
        pieces.set(pieces.size() - 1,
                   new SeatPiece(last.from(),
                                 stretch.until(),
                                 response,
                                 last.countedDate() == null ? counted.get(i) : last.countedDate()));
      } else {
        pieces.add(new SeatPiece(stretch.from(), stretch.until(), response, counted.get(i)));
      }
    }
    return pieces;
  }

  /**
   * @return whether a Yes row overlaps the stretch, a bound merely touched not counting
   */
  static boolean holdsSeatOver(List<EventAttendee> rows, SeatStretch stretch) {
    return rows.stream()
               .anyMatch(row -> row.getResponse() == ACCEPTED
                   && overlaps(row.getFromOccurrenceId(), row.getUntilOccurrenceId(), stretch.from(), stretch.until()));
  }

  /**
   * The date of the answer of a piece: the earliest date of the rows it covers when they carry its
   * answer all along, from its start on with no gap, else now.
   *
   * @param firstDateOfSeries the start of a piece open at its start, read only when no row is
   *          open there
   * @return the date, null when one of those rows has none
   */
  static ZonedDateTime pieceResponseDate(SeatPiece piece,
                                         List<EventAttendee> rows,
                                         Supplier<ZonedDateTime> firstDateOfSeries,
                                         ZonedDateTime now) {
    List<EventAttendee> overlapping = rows.stream()
                                          .filter(row -> overlaps(row.getFromOccurrenceId(),
                                                                  row.getUntilOccurrenceId(),
                                                                  piece.from(),
                                                                  piece.until()))
                                          .sorted(Comparator.comparing(EventAttendee::getFromOccurrenceId,
                                                                       Comparator.nullsFirst(Comparator.naturalOrder())))
                                          .toList();
    if (overlapping.isEmpty() || overlapping.stream().anyMatch(row -> row.getResponse() != piece.response())) {
      return now;
    }
    // The piece is covered from its start, an open start when a row is open there, up to the
    // cursor; an open end covers it to the end.
    boolean fromOpenStart = piece.from() == null && overlapping.get(0).getFromOccurrenceId() == null;
    ZonedDateTime cursor = piece.from() != null || fromOpenStart ? piece.from() : firstDateOfSeries.get();
    boolean toOpenEnd = false;
    for (EventAttendee row : overlapping) {
      ZonedDateTime rowFrom = row.getFromOccurrenceId();
      if (rowFrom != null && (fromOpenStart || rowFrom.isAfter(cursor))) {
        return now;
      }
      if (row.getUntilOccurrenceId() == null) {
        toOpenEnd = true;
        break;
      }
      if (fromOpenStart || row.getUntilOccurrenceId().isAfter(cursor)) {
        cursor = row.getUntilOccurrenceId();
        fromOpenStart = false;
      }
    }
    boolean covered = toOpenEnd || (piece.until() != null && !fromOpenStart && !cursor.isBefore(piece.until()));
    if (!covered) {
      return now;
    }
    if (overlapping.stream().anyMatch(row -> row.getResponseDate() == null)) {
      return null;
    }
    return overlapping.stream().map(EventAttendee::getResponseDate).min(Comparator.naturalOrder()).orElse(now);
  }

  private static EventAttendeeResponse neighbourDecision(List<EventAttendeeResponse> decisions,
                                                         int index,
                                                         EventAttendeeResponse defaultAnswer) {
    for (int i = index - 1; i >= 0; i--) {
      if (decisions.get(i) != null) {
        return decisions.get(i);
      }
    }
    for (int i = index + 1; i < decisions.size(); i++) {
      if (decisions.get(i) != null) {
        return decisions.get(i);
      }
    }
    return defaultAnswer;
  }

  private static boolean overlaps(ZonedDateTime from, ZonedDateTime until, ZonedDateTime otherFrom, ZonedDateTime otherUntil) {
    return (from == null || otherUntil == null || from.isBefore(otherUntil))
        && (otherFrom == null || until == null || otherFrom.isBefore(until));
  }
}
