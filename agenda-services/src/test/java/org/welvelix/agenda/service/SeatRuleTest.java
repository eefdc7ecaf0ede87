package org.welvelix.agenda.service;

import static org.welvelix.agenda.constant.EventAttendeeResponse.ACCEPTED;
import static org.welvelix.agenda.constant.EventAttendeeResponse.DECLINED;
import static org.welvelix.agenda.constant.EventAttendeeResponse.TENTATIVE;
import static org.welvelix.agenda.constant.EventAttendeeResponse.WAITING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.model.EventAttendee;
import org.junit.jupiter.api.Test;

/**
 * The seat-taking rule, reduced to its pure rule over the raw intervals of one
 * event's RSVPs. Only the instants are compared, so the zone of a row's bound
 * never matters.
 */
class SeatRuleTest {

  /**
   * Used only to express a bound in another zone over the same instant.
   */
  private static final ZoneId PARIS = ZoneId.of("Europe/Paris");

  /**
   * A fixed UTC instant; every other Dn is a whole number of days after it, so the names sort as
   * the instants do.
   */
  private static final ZonedDateTime D1 = ZonedDateTime.of(2026, 11, 2, 9, 0, 0, 0, ZoneOffset.UTC);

  private static final ZonedDateTime D2 = D1.plusDays(1);

  private static final ZonedDateTime D3 = D1.plusDays(2);

  private static final ZonedDateTime D5 = D1.plusDays(4);

  private static final ZonedDateTime D6 = D1.plusDays(5);

  private static final ZonedDateTime D7 = D1.plusDays(6);

  @Test
  void aLoneRowStartingLaterIsNotCountedAtAnEarlierDate() {
    // A row starting on D3 covers nothing earlier
    List<EventAttendee> rows = List.of(row(1L, ACCEPTED, D3, null));

    assertEquals(0, SeatRule.acceptedAt(rows, D1, 0));
    // The start is included: the row counts from D3 on.
    assertEquals(1, SeatRule.acceptedAt(rows, D3, 0));
  }

  @Test
  void aRowCoversFromItsStartIncludedToItsUntilExcluded() {
    EventAttendee ranged = row(1L, ACCEPTED, D1, D2);

    assertTrue(SeatRule.coversDate(ranged, D1));
    assertFalse(SeatRule.coversDate(ranged, D2));
    // The day before the start lies outside the row.
    assertFalse(SeatRule.coversDate(ranged, D1.minusDays(1)));

    // An open end extends to the end of the series.
    assertTrue(SeatRule.coversDate(row(2L, ACCEPTED, null, null), D3));

    // With no date, every row covers.
    assertTrue(SeatRule.coversDate(ranged, null));
  }

  @Test
  void theCountTakesTheYesOfTheOthers() {
    List<EventAttendee> rows = List.of(row(1L,
                                           ACCEPTED,
                                           null,
                                           null),
                                       row(2L,
                                           ACCEPTED,
                                           null,
                                           null),
                                       row(3L,
                                           WAITING,
                                           null,
                                           null),
                                       row(4L,
                                           TENTATIVE,
                                           null,
                                           null));

    assertEquals(2, SeatRule.acceptedAt(rows, null, 0));
    // The third argument leaves out that identity's own yes: two accepted rows minus identity 2's
    // gives 1. WAITING and TENTATIVE rows are never counted.
    assertEquals(1, SeatRule.acceptedAt(rows, null, 2));
  }

  @Test
  void aYesTakesAFreeSeatAndWaitsOtherwise() {
    // A free seat is taken; with every seat taken, the yes waits.
    assertEquals(ACCEPTED, SeatRule.decide(ACCEPTED, null, 2, 1));
    // Arguments are the asked answer, the previous answer, the seat limit and the count. With
    // limit 2 and count 2 no seat is free.
    assertEquals(WAITING, SeatRule.decide(ACCEPTED, null, 2, 2));

    // A waiting attendee takes a free seat.
    assertEquals(ACCEPTED, SeatRule.decide(WAITING, null, 2, 1));

    // A seat already held is kept, a waiting attendee keeps waiting, other
    // answers are left as they are.
    assertEquals(ACCEPTED, SeatRule.decide(ACCEPTED, ACCEPTED, 2, 2));
    assertEquals(WAITING, SeatRule.decide(ACCEPTED, WAITING, 2, 2));
    assertEquals(TENTATIVE, SeatRule.decide(TENTATIVE, null, 2, 2));
    assertEquals(DECLINED, SeatRule.decide(DECLINED, null, 2, 2));

    // An unlimited event takes everyone, the count being of no consequence.
    assertEquals(ACCEPTED, SeatRule.decide(WAITING, null, 0, 50));
  }

  @Test
  void aRangeIsCutAtTheBoundsOfTheYesRowsInsideIt() {
    List<EventAttendee> rows = List.of(row(1L, ACCEPTED, null, D3),
                                       row(2L, ACCEPTED, D2, null),
                                       row(3L, ACCEPTED, D5, D7),
                                       // A stored bound is cut to its instant: the zone
                                       // of a row never matters for the comparison
                                       row(4L, ACCEPTED, D3.withZoneSameInstant(PARIS), null));

    // From D2 on, the inner yes bounds are D3, D5 and D7. Row 4's Paris bound is the same instant
    // as D3, so it adds no cut.
    assertEquals(List.of(new SeatStretch(D2, D3),
                         new SeatStretch(D3, D5),
                         new SeatStretch(D5, D7),
                         new SeatStretch(D7, null)),
                 SeatRule.stretches(rows, D2, null));

    // The upper bound D6, a bound of no row, ends the last stretch.
    assertEquals(List.of(new SeatStretch(null, D2),
                         new SeatStretch(D2, D3),
                         new SeatStretch(D3, D5),
                         new SeatStretch(D5, D6)),
                 SeatRule.stretches(rows, null, D6));

    // A range between two bounds is a single stretch.
    assertEquals(List.of(new SeatStretch(D3, D5)), SeatRule.stretches(rows, D3, D5));
  }

  @Test
  void aStretchWithNoCountedDateTakesTheDecisionBeforeItElseAfterIt() {
    // First stretch, uncounted, takes ACCEPTED from D2 after it; [D3, D5) and [D5, D6) take
    // ACCEPTED from D2 before them; [D7, null) takes WAITING from D6. The equal runs merge into
    // two pieces, each carrying the counted date found inside it.
    List<SeatStretch> stretches = List.of(new SeatStretch(null, D2),
                                          new SeatStretch(D2, D3),
                                          new SeatStretch(D3, D5),
                                          new SeatStretch(D5, D6),
                                          new SeatStretch(D6, D7),
                                          new SeatStretch(D7, null));
    // A stretch with no counted date takes the decision of the one before it,
    // the first stretch that of the one after it
    Map<SeatStretch, ZonedDateTime> countedDates = Map.of(stretches.get(1), D2, stretches.get(4), D6);
    Map<ZonedDateTime, EventAttendeeResponse> decisions = Map.of(D2, ACCEPTED, D6, WAITING);

    List<SeatPiece> pieces =
                           SeatRule.pieces(stretches, countedDates::get, decisions::get, stretch -> false, DECLINED);

    assertEquals(List.of(new SeatPiece(null, D6, ACCEPTED, D2), new SeatPiece(D6, null, WAITING, D6)), pieces);
  }

  @Test
  void theRunsWithTheSameOutcomeAreOnePiece() {
    List<SeatStretch> stretches = List.of(new SeatStretch(D1, D2), new SeatStretch(D2, D3), new SeatStretch(D3, null));
    Map<SeatStretch, ZonedDateTime> countedDates = Map.of(stretches.get(0), D1, stretches.get(1), D2, stretches.get(2), D3);

    // Only D3 changes the answer: the two first stretches merge into one piece
    Map<ZonedDateTime, EventAttendeeResponse> decisions = Map.of(D1, WAITING, D2, WAITING, D3, ACCEPTED);
    // The merged piece keeps D1, the counted date of its first stretch, not D2.
    assertEquals(List.of(new SeatPiece(D1, D3, WAITING, D1), new SeatPiece(D3, null, ACCEPTED, D3)),
                 SeatRule.pieces(stretches, countedDates::get, decisions::get, stretch -> false, DECLINED));

    // With no counted date and no seat held, the whole range takes the default
    // answer, whatever the decisions say
    assertEquals(List.of(new SeatPiece(D1, null, DECLINED, null)),
                 SeatRule.pieces(stretches, stretch -> null, decisions::get, stretch -> false, DECLINED));
  }

  @Test
  void aStretchWithNoCountedDateKeepsTheSeatTheAttendeeHeldOverIt() {
    // The attendee holds a seat over the three first stretches
    List<SeatStretch> stretches = List.of(new SeatStretch(null, D2),
                                          new SeatStretch(D2, D3),
                                          new SeatStretch(D3, D5),
                                          new SeatStretch(D5, D6),
                                          new SeatStretch(D6, null));
    Map<SeatStretch, ZonedDateTime> countedDates = Map.of(stretches.get(1), D2, stretches.get(4), D6);
    Map<ZonedDateTime, EventAttendeeResponse> decisions = Map.of(D2, WAITING, D6, ACCEPTED);
    // Held stretches 0 to 2 give, in order: [null, D2) held with no counted date keeps the seat;
    // [D2, D3) is counted and its WAITING wins over the held seat; [D3, D5) held keeps the seat;
    // [D5, D6) not held takes WAITING from D2. Only counted stretches carry a counted date into
    // their piece.
    Set<SeatStretch> held = Set.of(stretches.get(0), stretches.get(1), stretches.get(2));

    // A counted date decides its own stretch; a held stretch with no counted
    // date keeps the seat, one not held takes the decision before it
    assertEquals(List.of(new SeatPiece(null, D2, ACCEPTED, null),
                         new SeatPiece(D2, D3, WAITING, D2),
                         new SeatPiece(D3, D5, ACCEPTED, null),
                         new SeatPiece(D5, D6, WAITING, null),
                         new SeatPiece(D6, null, ACCEPTED, D6)),
                 SeatRule.pieces(stretches, countedDates::get, decisions::get, held::contains, DECLINED));

    // Before the first counted date, a stretch not held takes the decision
    // after it
    List<SeatStretch> heldBeforeTheFirstCounted = List.of(new SeatStretch(null, D2),
                                                          new SeatStretch(D2, D3),
                                                          new SeatStretch(D3, null));
    // The uncounted first stretch takes WAITING from D3 after it, but stays a piece of its own
    // with no counted date, since the held ACCEPTED stretch between them breaks the run.
    assertEquals(List.of(new SeatPiece(null, D2, WAITING, null),
                         new SeatPiece(D2, D3, ACCEPTED, null),
                         new SeatPiece(D3, null, WAITING, D3)),
                 SeatRule.pieces(heldBeforeTheFirstCounted,
                                 stretch -> D3.equals(stretch.from()) ? D3 : null,
                                 date -> WAITING,
                                 stretch -> D2.equals(stretch.from()),
                                 DECLINED));

    // No counted date anywhere: a held stretch keeps the seat, the others take
    // the default answer
    List<SeatStretch> noneCounted = List.of(new SeatStretch(null, D2), new SeatStretch(D2, null));
    // The decisions function would answer WAITING, yet it is never consulted when no stretch has a
    // counted date.
    assertEquals(List.of(new SeatPiece(null, D2, ACCEPTED, null), new SeatPiece(D2, null, DECLINED, null)),
                 SeatRule.pieces(noneCounted,
                                 stretch -> null,
                                 date -> WAITING,
                                 stretch -> stretch.from() == null,
                                 DECLINED));
  }

  @Test
  void aSeatIsHeldOverAStretchAYesRowOverlaps() {
    // A single attendee: accepted before D3, declined on [D3, D6), accepted on
    // [D6, +inf). The seat is held wherever a yes row overlaps the stretch.
    List<EventAttendee> rows = List.of(row(1L, ACCEPTED, null, D3),
                                       row(1L, DECLINED, D3, D6),
                                       row(1L, ACCEPTED, D6, null));

    assertTrue(SeatRule.holdsSeatOver(rows, new SeatStretch(null, D2)));
    assertTrue(SeatRule.holdsSeatOver(rows, new SeatStretch(D2, D3)));
    // The yes row ends at D3 excluded, so a stretch starting at D3 only touches it and holds no
    // seat.
    assertFalse(SeatRule.holdsSeatOver(rows, new SeatStretch(D3, D5)));
    assertFalse(SeatRule.holdsSeatOver(rows, new SeatStretch(D5, D6)));
    assertTrue(SeatRule.holdsSeatOver(rows, new SeatStretch(D7, null)));

    // A waiting row holds no seat
    assertFalse(SeatRule.holdsSeatOver(List.of(row(1L, WAITING, null, null)), new SeatStretch(null, null)));
  }

  @Test
  void aPieceKeepsTheEarliestDateOnlyWhereTheAnswerDoesNotChange() {
    // now lies after every bound, and early lies before late, both before D1, so each expected
    // date can be told apart.
    ZonedDateTime now = D7.plusDays(30);
    ZonedDateTime early = D1.minusDays(10);
    ZonedDateTime late = D1.minusDays(5);
    SeatPiece fromD2 = new SeatPiece(D2, null, WAITING, D2);

    // A piece keeps the earliest response date all along its own answer. The
    // row ending at D2 lies before the piece.
    Supplier<ZonedDateTime> unread = () -> {
      // Throws if called: a piece with a from must never need the first date of the series.
      throw new AssertionError("The first date of the series is not read");
    };
    // The piece is [D2, +inf). The rows from D2 and from D5 both wait, as the piece does, and
    // start exactly at its from, so the earlier of their dates, early, wins over late.
    assertEquals(early,
                 SeatRule.pieceResponseDate(fromD2,
                                            List.of(row(1L, DECLINED, null, D2, D1),
                                                    row(1L, WAITING, D2, D5, late),
                                                    row(1L, WAITING, D5, null, early)),
                                            unread,
                                            now));

    // A row with no response date leaves the piece with none
    assertNull(SeatRule.pieceResponseDate(fromD2,
                                          List.of(row(1L, WAITING, D2, D5, late), row(1L, WAITING, D5, null, null)),
                                          unread,
                                          now));

    // The answer changes inside the piece: the situation is as of now
    assertEquals(now,
                 SeatRule.pieceResponseDate(fromD2,
                                            List.of(row(1L, WAITING, D2, D5, late), row(1L, DECLINED, D5, null, early)),
                                            unread,
                                            now));

    // A range that does not begin on the from of the piece: the situation is
    // taken as of now
    assertEquals(now,
                 SeatRule.pieceResponseDate(fromD2, List.of(row(1L, WAITING, D3, null, early)), unread, now));

    // No row at all: the date is now
    assertEquals(now, SeatRule.pieceResponseDate(fromD2, List.of(), unread, now));

    // Only the rows overlapping the piece count: the row from D6 on is ignored
    assertEquals(late,
                 SeatRule.pieceResponseDate(new SeatPiece(D2, D5, WAITING, D2),
                                            List.of(row(1L, WAITING, null, D6, late),
                                                    row(1L, DECLINED, D6, null, early)),
                                            unread,
                                            now));
  }

  @Test
  void aPieceWithNoLowerBoundIsCoveredFromTheFirstDateOfTheSeries() {
    ZonedDateTime now = D7.plusDays(30);
    ZonedDateTime late = D1.minusDays(5);

    // A piece with no lower bound starts at the first date of the series; a row
    // starting after it does not cover the piece
    SeatPiece every = new SeatPiece(null, null, ACCEPTED, D1);
    List<EventAttendee> fromFirstDate = List.of(row(1L, ACCEPTED, D1, null, late));
    assertEquals(late, SeatRule.pieceResponseDate(every, fromFirstDate, () -> D1, now));
    // With the series starting a day before D1, the row from D1 leaves a gap at the start of the
    // piece, so the date falls back to now.
    assertEquals(now, SeatRule.pieceResponseDate(every, fromFirstDate, () -> D1.minusDays(1), now));

    // A row with no lower bound covers the piece without reading the first date
    // of the series
    List<EventAttendee> fromTheBoundary = List.of(row(1L, ACCEPTED, null, null, late));
    // Throwing here proves a row with no lower bound covers the piece before the first date of the
    // series is asked for.
    assertEquals(late, SeatRule.pieceResponseDate(every, fromTheBoundary, () -> {
      throw new AssertionError("The first date of the series is not read");
    }, now));
  }

  private static EventAttendee row(long identityId,
                                   EventAttendeeResponse response,
                                   ZonedDateTime from,
                                   ZonedDateTime until) {
   // The rows built here have no response date.
   return new EventAttendee(identityId, 1L, identityId, from, until,
                         response, null);
  }

  private static EventAttendee row(long identityId,
                                   EventAttendeeResponse response,
                                   ZonedDateTime from,
                                   ZonedDateTime until,
                                   ZonedDateTime responseDate) {
   return new EventAttendee(identityId, 1L, identityId, from, until,
                         response, responseDate);
  }

}
