package org.welvelix.agenda.service;

import static org.welvelix.agenda.constant.EventAttendeeResponse.ACCEPTED;
import static org.welvelix.agenda.constant.EventAttendeeResponse.WAITING;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeeList;

/**
 * The seat-taking rule over the attendee rows of one event. A row applies from its from bound
 * included to its until bound excluded, a null bound leaving that side open; bounds are compared by
 * instant, whatever their zone.
 */
final class SeatRule {

  private SeatRule() {
  }

  /**
   * @return the ACCEPTED rows applying on the date (every row when it is null), leaving out those of
   *         the excluded identity (0 for none)
   */
  static int acceptedAt(List<EventAttendee> rows, ZonedDateTime date, long excludedIdentityId) {
    return (int) new EventAttendeeList(rows).getEventAttendees(date)
                                            .stream()
                                            .filter(row -> row.getResponse() == ACCEPTED
                                                && row.getIdentityId() != excludedIdentityId)
                                            .count();
  }

  static boolean coversDate(EventAttendee row, ZonedDateTime date) {
    return !new EventAttendeeList(List.of(row)).getEventAttendees(date).isEmpty();
  }

  /**
   * @param asked the answer given
   * @param previous the answer held before, or null
   * @param limit the number of seats, 0 for no limit
   * @param count the seats taken by the others
   * @return the answer stored: a yes or a waiting answer takes a free seat or the seat already held,
   *         and waits otherwise; any other answer stays as given
   */
  static EventAttendeeResponse decide(EventAttendeeResponse asked,
                                      EventAttendeeResponse previous,
                                      int limit,
                                      int count) {
    if (asked != ACCEPTED && asked != WAITING) {
      return asked;
    }
    return limit == 0 || previous == ACCEPTED || count < limit ? ACCEPTED : WAITING;
  }

  /**
   * @return the range from-until cut at each distinct instant where an ACCEPTED row starts or ends
   *         strictly inside it
   */
  static List<SeatStretch> stretches(List<EventAttendee> rows, ZonedDateTime from, ZonedDateTime until) {
    TreeMap<Instant, ZonedDateTime> cuts = new TreeMap<>();
    rows.stream()
        .filter(row -> row.getResponse() == ACCEPTED)
        .flatMap(row -> Stream.of(row.getFromOccurrenceId(), row.getUntilOccurrenceId()))
        .filter(Objects::nonNull)
        .filter(bound -> before(from, bound) && before(bound, until))
        .forEach(bound -> cuts.putIfAbsent(bound.toInstant(), bound));
    List<SeatStretch> stretches = new ArrayList<>();
    ZonedDateTime start = from;
    for (ZonedDateTime cut : cuts.values()) {
      stretches.add(new SeatStretch(start, cut));
      start = cut;
    }
    stretches.add(new SeatStretch(start, until));
    return stretches;
  }

  /**
   * Gives each stretch an answer, then merges the adjacent stretches of equal answers into pieces. A
   * stretch with a counted date takes the decision at that date; one without keeps ACCEPTED where the
   * attendee holds a seat, else takes the decision of the nearest earlier counted date, or of the
   * nearest later one when there is none. With no counted date at all, the stretches not held take
   * the default answer and no decision is asked for.
   */
  static List<SeatPiece> pieces(List<SeatStretch> stretches,
                                Function<SeatStretch, ZonedDateTime> countedDate,
                                Function<ZonedDateTime, EventAttendeeResponse> decision,
                                Predicate<SeatStretch> held,
                                EventAttendeeResponse defaultAnswer) {
    int size = stretches.size();
    ZonedDateTime[] countedDates = new ZonedDateTime[size];
    EventAttendeeResponse[] decisions = new EventAttendeeResponse[size];
    EventAttendeeResponse lastDecision = null;
    for (int index = 0; index < size; index++) {
      countedDates[index] = countedDate.apply(stretches.get(index));
      if (countedDates[index] != null) {
        lastDecision = decision.apply(countedDates[index]);
      }
      decisions[index] = lastDecision;
    }
    // Before the first counted date, the decision after it
    EventAttendeeResponse firstDecision = Arrays.stream(decisions)
                                                .filter(Objects::nonNull)
                                                .findFirst()
                                                .orElse(defaultAnswer);
    List<SeatPiece> pieces = new ArrayList<>();
    for (int index = 0; index < size; index++) {
      SeatStretch stretch = stretches.get(index);
      EventAttendeeResponse response;
      if (countedDates[index] != null) {
        response = decisions[index];
      } else if (held.test(stretch)) {
        response = ACCEPTED;
      } else {
        response = decisions[index] == null ? firstDecision : decisions[index];
      }
      SeatPiece last = pieces.isEmpty() ? null : pieces.get(pieces.size() - 1);
      if (last != null && last.response() == response) {
        pieces.set(pieces.size() - 1,
                   new SeatPiece(last.from(),
                                 stretch.until(),
                                 response,
                                 last.countedDate() == null ? countedDates[index] : last.countedDate()));
      } else {
        pieces.add(new SeatPiece(stretch.from(), stretch.until(), response, countedDates[index]));
      }
    }
    return pieces;
  }

  /**
   * @return whether an ACCEPTED row overlaps the stretch; touching it at a bound is no overlap
   */
  static boolean holdsSeatOver(List<EventAttendee> rows, SeatStretch stretch) {
    return rows.stream()
               .anyMatch(row -> row.getResponse() == ACCEPTED && overlaps(row, stretch.from(), stretch.until()));
  }

  /**
   * @param rows the rows of the attendee whose answer the piece stores
   * @param firstDateOfSeries read only where the piece has no from and no row overlapping it has none
   *          either
   * @return the earliest response date of the rows overlapping the piece (null if one of them has
   *         none) when they all carry the piece's answer and cover it with no gap; now otherwise
   */
  static ZonedDateTime pieceResponseDate(SeatPiece piece,
                                         List<EventAttendee> rows,
                                         Supplier<ZonedDateTime> firstDateOfSeries,
                                         ZonedDateTime now) {
    List<EventAttendee> overlapping = rows.stream()
                                          .filter(row -> overlaps(row, piece.from(), piece.until()))
                                          .sorted(Comparator.comparing(EventAttendee::getFromOccurrenceId,
                                                                       Comparator.nullsFirst(ChronoZonedDateTime.timeLineOrder())))
                                          .toList();
    if (overlapping.isEmpty() || overlapping.stream().anyMatch(row -> row.getResponse() != piece.response())) {
      return now;
    }
    ZonedDateTime firstFrom = overlapping.get(0).getFromOccurrenceId();
    if (firstFrom != null && firstFrom.isAfter(piece.from() == null ? firstDateOfSeries.get() : piece.from())) {
      return now;
    }
    // The instant up to which the rows cover the piece, null once they cover it to its end
    ZonedDateTime reached = overlapping.get(0).getUntilOccurrenceId();
    for (EventAttendee row : overlapping) {
      if (reached == null) {
        break;
      }
      ZonedDateTime rowFrom = row.getFromOccurrenceId();
      ZonedDateTime rowUntil = row.getUntilOccurrenceId();
      if (rowFrom != null && rowFrom.isAfter(reached)) {
        return now;
      }
      reached = rowUntil == null || rowUntil.isAfter(reached) ? rowUntil : reached;
    }
    if (reached != null && before(reached, piece.until())) {
      return now;
    }
    if (overlapping.stream().anyMatch(row -> row.getResponseDate() == null)) {
      return null;
    }
    return overlapping.stream()
                      .map(EventAttendee::getResponseDate)
                      .min(ChronoZonedDateTime.timeLineOrder())
                      .orElseThrow();
  }

  private static boolean overlaps(EventAttendee row, ZonedDateTime from, ZonedDateTime until) {
    return before(row.getFromOccurrenceId(), until) && before(from, row.getUntilOccurrenceId());
  }

  /**
   * @return whether the lower bound comes strictly before the upper one, a null lower bound being
   *         open downwards and a null upper bound open upwards
   */
  private static boolean before(ZonedDateTime lower, ZonedDateTime upper) {
    return lower == null || upper == null || lower.isBefore(upper);
  }
}
