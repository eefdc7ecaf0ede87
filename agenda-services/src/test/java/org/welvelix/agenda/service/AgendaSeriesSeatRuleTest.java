/*
 * Drives the attendee service against recurring series with a limited number of seats and checks
 * how answers split an attendee's rows into date ranges, who is seated or left waiting, who is
 * promoted when a seat frees up, and what gets broadcast. A listener on four event names records
 * every broadcast into a shared static list. Each test clears that list just before the step it
 * inspects, then reads it back through broadcasts and only. Helpers build series, store single
 * dates of a series as rows of their own, rewrite an attendee's rows straight through storage,
 * backdate answers to order a waiting list, and change a capacity in a separate committed
 * transaction followed by a cache eviction. Rows are compared as from..until ranges with a
 * response, ordered by their first date with the open-start row first.
 */
package org.welvelix.agenda.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import jakarta.persistence.EntityManager;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.constant.EventRecurrenceFrequency;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.model.AgendaEventModification;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeePromotion;
import org.welvelix.agenda.model.EventOccurrence;
import org.welvelix.agenda.model.EventResponseOutcome;
import org.welvelix.agenda.model.EventSeatCounts;
import org.welvelix.agenda.storage.AgendaEventAttendeeStorage;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.services.listener.Listener;
import org.welvelix.social.core.identity.model.Identity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests the seat and waiting list rules of recurring series with a limited capacity.
 */
public class AgendaSeriesSeatRuleTest extends BaseAgendaEventTest { // NOSONAR

  /**
   * The four broadcast names whose events are recorded: an answer saved, an answer sent, a waiting
   * attendee promoted, and a capacity reached. Tests read them back by these exact strings, so
   * renaming one here without renaming it in the assertions leaves that assertion seeing no
   * broadcast.
   */
  private static final List<String> WATCHED = List.of("exo.agenda.event.responseSaved",
                                                      "exo.agenda.event.responseSent",
                                                      "exo.agenda.event.attendee.promoted",
                                                      "exo.agenda.event.capacity.reached");

  /**
   * Shared by every listener and every test. It is a synchronized list because listeners add to it
   * from whatever thread broadcasts. Streaming over such a list still needs an explicit lock on
   * it, which broadcasts takes.
   */
  private static final List<Broadcast> BROADCASTS = Collections.synchronizedList(new ArrayList<>());

  /**
   * Brisbane is ten hours ahead of UTC and has no daylight saving, so a local morning time there
   * falls on the previous UTC day. The tests that check day matching across UTC rely on this.
   */
  private static final ZoneId BRISBANE = ZoneId.of("Australia/Brisbane");

  /**
   * Static so the listeners are added to the shared listener service only once across all tests of
   * the class. Without it, each test would add four more listeners, every broadcast would be
   * recorded several times, and only() would fail its count of one.
   */
  private static boolean listenersRegistered = false;

  /**
   * Looked up before each test. Its factory opens the separate entity manager that setCapacity
   * writes through.
   */
  private EntityManagerService entityManagerService;

  /**
   * Storage used to write and delete attendee rows directly, bypassing the seat rules the service
   * applies. This is how tests set up exact row ranges and answer dates.
   */
  private AgendaEventAttendeeStorage attendeeStorage;

  /**
   * Runs before each test. It fetches the two components from the container, registers the
   * recording listeners on the first run only, and then empties the recordings. Anything broadcast
   * by an earlier test after its own clearing is therefore never seen by the next test.
   */
  @Before
  public void registerListeners() {
    entityManagerService = (EntityManagerService) container.getComponentInstanceOfType(EntityManagerService.class);
    attendeeStorage = (AgendaEventAttendeeStorage) container.getComponentInstanceOfType(AgendaEventAttendeeStorage.class);
    if (!listenersRegistered) {
      // Each listener captures its own eventName, so a recording carries the name it was
      // registered under together with the event's source and data exactly as broadcast.
      WATCHED.forEach(eventName -> listenerService.addListener(eventName, new Listener<Object, Object>() {
        @Override
        public void onEvent(org.welvelix.services.listener.Event<Object, Object> event) { // NOSONAR
          BROADCASTS.add(new Broadcast(eventName, event.getSource(), event.getData()));
        }
      }));
      listenersRegistered = true;
    }
    // Cleared after registration, so a test starts with an empty list even when a previous test
    // left recordings behind.
    BROADCASTS.clear();
  }

  @After
  public void clearRecordings() {
    // Cleared again after each test so recordings never cross into the next test, even when a test
    // fails before clearing them itself.
    BROADCASTS.clear();
  }

  /**
   * Capacity one over six dates. testuser2 holds the seat from the third date on, so a Yes from
   * testuser3 to every date is expected to be split: seated on the first two dates, waiting from
   * the third. The outcome reports the answer as a Yes and names the third date as the first one
   * left waiting.
   */
  @Test
  public void aYesToEveryDateIsSeatedBeforeAFullDateAndWaitsFromIt() throws Exception {
    // A capacity of one means a single seated attendee fills any date.
    Event series = limitedSeries(1, 6, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    answerFrom(series.getId(), dates.get(2), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    // Drops the broadcasts of testuser2's answer, so the saved and sent checks below see only
    // testuser3's answer.
    BROADCASTS.clear();

    // A null occurrence id answers every date of the series. With the last argument true, one sent
    // broadcast is expected; the test below that passes false expects none.
    EventResponseOutcome outcome = agendaEventAttendeeService.sendEventResponse(series.getId(),
                                                                                null,
                                                                                id(testuser3Identity),
                                                                                EventAttendeeResponse.ACCEPTED,
                                                                                true);

    // The outcome pairs the response reported to the caller with the first occurrence id on which
    // the attendee waits.
    assertEquals(new EventResponseOutcome(EventAttendeeResponse.ACCEPTED, dates.get(2)), outcome);
    // The split is stored as two rows: the first covers from the start until the third date, and
    // the second covers from the third date with no end.
    assertRows(series.getId(),
               testuser3Identity,
               row(null, dates.get(2), EventAttendeeResponse.ACCEPTED),
               row(dates.get(2), null, EventAttendeeResponse.WAITING));
    // only() fails unless exactly one broadcast of that name was recorded, so this also checks
    // that the Yes is saved once, not once per row.
    EventAttendee saved = (EventAttendee) only("exo.agenda.event.responseSaved").data();
    EventAttendee sent = (EventAttendee) only("exo.agenda.event.responseSent").data();
    assertEquals(id(testuser3Identity), saved.getIdentityId());
    assertEquals(EventAttendeeResponse.ACCEPTED, saved.getResponse());
    // The saved and sent broadcasts are expected to carry equal attendees, and both report the Yes
    // even though part of it waits.
    assertEquals(saved, sent);
  }

  /**
   * The fourth date is moved to start before every other date while keeping its occurrence id.
   * testuser2 holds the seat from that fourth date. The rows are still split by occurrence id, but
   * the outcome and the sent broadcast are expected to report the date that comes first by start.
   * That date is the moved fourth one, where testuser3 waits, so the outcome is WAITING from that
   * date.
   */
  @Test
  public void anAnswerToEveryDateIsReportedAtTheNextDateByStart() throws Exception {
    Event series = limitedSeries(1, 5, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    answerFrom(series.getId(), dates.get(3), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    // The fourth date is moved before the first one
    Event moved = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(3));
    // Start and end are moved back by the same four days, so the duration is unchanged.
    moved.setStart(moved.getStart().minusDays(4));
    moved.setEnd(moved.getEnd().minusDays(4));
    // Flags the dates as modified. A later test shifts dates without this flag and expects them to
    // be ordered by their occurrence id instead.
    moved.getOccurrence().setDatesModified(true);
    // Written straight through storage, so no attendee rule runs on the move itself.
    agendaEventStorage.updateEvent(moved);
    BROADCASTS.clear();

    EventResponseOutcome outcome = agendaEventAttendeeService.sendEventResponse(series.getId(),
                                                                                null,
                                                                                id(testuser3Identity),
                                                                                EventAttendeeResponse.ACCEPTED,
                                                                                true);

    assertRows(series.getId(),
               testuser3Identity,
               row(null, dates.get(3), EventAttendeeResponse.ACCEPTED),
               row(dates.get(3), null, EventAttendeeResponse.WAITING));
    // The reported response is WAITING because the earliest date by start, the moved fourth date,
    // is full.
    assertEquals(EventAttendeeResponse.WAITING, outcome.response());
    EventAttendee sent = (EventAttendee) only("exo.agenda.event.responseSent").data();
    assertEquals(id(testuser3Identity), sent.getIdentityId());
    // The sent attendee is reported from the moved date's occurrence id, not from the series'
    // first date.
    assertEquals(dates.get(3), sent.getFromOccurrenceId());
  }

  /**
   * A Yes from the second date on, sent with false. testuser2 holds the seat from the fourth date,
   * so the Yes is expected to be seated on the second and third dates and to wait from the fourth.
   * The dates before the second keep the untouched NEEDS_ACTION row.
   */
  @Test
  public void aYesFromADateIsDecidedDateByDateWithoutBeingReportedAsSent() throws Exception {
    Event series = limitedSeries(1, 6, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    answerFrom(series.getId(), dates.get(3), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    BROADCASTS.clear();

    // Answers from the given date onwards, leaving earlier dates as they were.
    EventResponseOutcome outcome = agendaEventAttendeeService.sendUpcomingEventResponse(series.getId(),
                                                                                        dates.get(1),
                                                                                        id(testuser3Identity),
                                                                                        EventAttendeeResponse.ACCEPTED,
                                                                                        false);

    // The response is ACCEPTED because the first date answered is seated, and the fourth date is
    // reported as the first waiting one.
    assertEquals(new EventResponseOutcome(EventAttendeeResponse.ACCEPTED, dates.get(3)), outcome);
    // Three rows result: the part before the answered date, the seated stretch up to the full
    // date, and the waiting rest.
    assertRows(series.getId(),
               testuser3Identity,
               row(null, dates.get(1), EventAttendeeResponse.NEEDS_ACTION),
               row(dates.get(1), dates.get(3), EventAttendeeResponse.ACCEPTED),
               row(dates.get(3), null, EventAttendeeResponse.WAITING));
    // The saved broadcast reports the attendee from the answered date, not from the date where
    // waiting starts.
    assertEquals(dates.get(1), ((EventAttendee) only("exo.agenda.event.responseSaved").data()).getFromOccurrenceId());
    // With the last argument false, no sent broadcast is expected at all.
    assertTrue(broadcasts("exo.agenda.event.responseSent").isEmpty());
  }

  /**
   * Capacity zero leaves the series without a limit. testuser2 is left with a single Yes row that
   * starts at the third date and covers nothing before it. A No to every date must then cover the
   * earlier dates too, so one open row for the whole series remains.
   */
  @Test
  public void anAnswerToEveryDateCoversTheDatesBeforeALoneRow() throws Exception {
    Event series = limitedSeries(0, 4, testuser2Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    // The dates before the third date have no row of testuser2 after this call.
    leaveOneRowFrom(series, dates.get(2), testuser2Identity);

    answer(series.getId(), testuser2Identity, EventAttendeeResponse.DECLINED);

    // The first date, which had no row before the answer, now reads as a No.
    assertEquals(EventAttendeeResponse.DECLINED,
                 agendaEventAttendeeService.getEventResponse(series.getId(), dates.get(0), id(testuser2Identity)));
    assertRows(series.getId(), testuser2Identity, row(null, null, EventAttendeeResponse.DECLINED));
  }

  /**
   * Both attendees answer Yes to every date with capacity one, so testuser3 waits on one open row.
   * testuser2 then gives up the seat from the third date. Only the dates from the third onwards
   * may be promoted: the earlier part must keep the original row id and answer date, and the
   * promoted part is a new Yes dated now.
   */
  @Test
  public void aSeatGivenUpFromADatePromotesTheWaitingRowFromThatDateOnly() throws Exception {
    Event series = limitedSeries(1, 5, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(series.getId(), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    EventAttendee waiting = rowsOf(series.getId(), testuser3Identity).get(0);
    assertEquals(EventAttendeeResponse.WAITING, waiting.getResponse());
    // Backdated two hours so the kept answer date is clearly distinct from the moment of the
    // promotion.
    ZonedDateTime waitingDate = backdate(series.getId(), waiting, 2);
    // Taken one second before the answer that frees the seat, so the promoted part's answer date
    // must fall after this point.
    ZonedDateTime beforePromotion = ZonedDateTime.now(ZoneOffset.UTC).minusSeconds(1);
    BROADCASTS.clear();

    // The No applies from the third date only, so the seat is freed on the third, fourth and fifth
    // dates.
    answerFrom(series.getId(), dates.get(2), testuser2Identity, EventAttendeeResponse.DECLINED);

    List<EventAttendee> rows = rowsOf(series.getId(), testuser3Identity);
    assertRows(series.getId(),
               testuser3Identity,
               row(null, dates.get(2), EventAttendeeResponse.WAITING),
               row(dates.get(2), null, EventAttendeeResponse.ACCEPTED));
    // The waiting part before the third date is the original row, identified by its id, rather
    // than a new one.
    assertEquals("the rest keeps its row", waiting.getId(), rows.get(0).getId());
    assertEquals("the rest keeps its answer date", waitingDate, rows.get(0).getResponseDate());
    assertTrue("the part promoted is a Yes of now", rows.get(1).getResponseDate().isAfter(beforePromotion));
    // Exactly one promotion is expected, carrying the promoted part of testuser3's rows.
    EventAttendeePromotion promotion = (EventAttendeePromotion) only("exo.agenda.event.attendee.promoted").data();
    assertEquals(dates.get(2), promotion.attendee().getFromOccurrenceId());
    assertEquals("the promotion is told as a Yes", EventAttendeeResponse.ACCEPTED, promotion.attendee().getResponse());
    // Dates three, four and five are promoted. The first of them is the one reported, so two other
    // dates remain: 3 − 1 = 2.
    assertEquals("the dates after the first one promoted", 2L, promotion.otherDates());
    // Only testuser2's own answer is sent. The promotion of testuser3 is reported through the
    // promoted broadcast, not as a sent answer.
    assertEquals(List.of(id(testuser2Identity)), identitiesOf("exo.agenda.event.responseSent"));
  }

  /**
   * Removing the seated attendee from a capacity-one series, through a save of the attendee list
   * without them, promotes the waiting attendee on every date. Three dates are promoted and the
   * first is reported: 3 − 1 = 2 other dates.
   */
  @Test
  public void removingASeatedAttendeeOfASeriesPromotesTheWaitingRow() throws Exception {
    Event series = limitedSeries(1, 3, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(series.getId(), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    BROADCASTS.clear();

    // testuser1 is the modifier of the attendee list save that drops testuser2.
    removeAttendee(series.getId(), id(testuser2Identity), id(testuser1Identity));

    assertRows(series.getId(), testuser3Identity, row(null, null, EventAttendeeResponse.ACCEPTED));
    EventAttendeePromotion promotion = (EventAttendeePromotion) only("exo.agenda.event.attendee.promoted").data();
    assertEquals(id(testuser3Identity), promotion.attendee().getIdentityId());
    assertEquals("the promotion is reported from the first date promoted", dates.get(0),
                 promotion.attendee().getFromOccurrenceId());
    assertEquals(2L, promotion.otherDates());
  }

  /**
   * testuser3 waits on every date, but the first date is stored as a row of its own where
   * testuser3 answers No. Removing testuser2 then promotes testuser3 on the series. The promotion
   * is reported from the second date, and only the third date counts as another: the first date
   * has its own row and a No, so it is neither reported nor counted.
   */
  @Test
  public void aPromotionOnASeriesIsReportedFromItsFirstCountedDate() throws Exception {
    Event series = limitedSeries(1, 3, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(series.getId(), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // Storing the first date as a row of its own lets testuser3 answer that date separately.
    Event firstDate = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(0));
    agendaEventAttendeeService.sendEventResponse(series.getId(),
                                                 dates.get(0),
                                                 id(testuser3Identity),
                                                 EventAttendeeResponse.DECLINED,
                                                 true);
    // Confirms the No is held on the stored first date's own row before the seat is freed.
    assertEquals(EventAttendeeResponse.DECLINED, responseOn(firstDate.getId(), testuser3Identity));
    BROADCASTS.clear();

    removeAttendee(series.getId(), id(testuser2Identity), id(testuser1Identity));

    EventAttendeePromotion promotion = (EventAttendeePromotion) only("exo.agenda.event.attendee.promoted").data();
    assertRows(series.getId(), testuser3Identity, row(null, null, EventAttendeeResponse.ACCEPTED));
    assertEquals(series.getId(), promotion.attendee().getEventId());
    assertEquals(dates.get(1), promotion.attendee().getFromOccurrenceId());
    // Of dates two and three, only date three is counted besides the reported one: 2 − 1 = 1.
    assertEquals("the date with its own row is not counted", 1L, promotion.otherDates());
  }

  /**
   * The first date is stored as its own row after testuser3 was left waiting, so it carries
   * testuser3's waiting answer too. testuser2's No frees the seat everywhere. The expected
   * promotion is a single broadcast, reported on the stored first date's own event, with the
   * series' remaining two dates counted as others.
   */
  @Test
  public void aPromotionOverTheSeriesAndAStoredDateIsReportedOnce() throws Exception {
    Event series = limitedSeries(1, 3, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(series.getId(), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    Event storedDate = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(0));
    // Storing the date copies testuser3's waiting answer onto its row.
    assertEquals(EventAttendeeResponse.WAITING, responseOn(storedDate.getId(), testuser3Identity));
    BROADCASTS.clear();

    answer(series.getId(), testuser2Identity, EventAttendeeResponse.DECLINED);

    assertEquals(EventAttendeeResponse.ACCEPTED, responseOn(storedDate.getId(), testuser3Identity));
    assertRows(series.getId(), testuser3Identity, row(null, null, EventAttendeeResponse.ACCEPTED));
    EventAttendeePromotion promotion = (EventAttendeePromotion) only("exo.agenda.event.attendee.promoted").data();
    assertEquals(id(testuser3Identity), promotion.attendee().getIdentityId());
    // The promotion is reported on the stored date's own event id, not on the series id.
    assertEquals("reported from the first date, stored on its own row", storedDate.getId(),
                 promotion.attendee().getEventId());
    assertEquals("the two dates the series carries", 2L, promotion.otherDates());
    // A series with a count of dates has an end, so the promotion is not open-ended.
    assertFalse(promotion.openEnded());
  }

  /**
   * An open series on the space calendar with capacity one, where testuser3 is not an attendee.
   * The first date is stored and filled by testuser2; the second is stored and free. A Yes from
   * testuser3 to every date is expected to wait on the full stored date and be seated on the free
   * one and on the series row. The outcome names the first date as left waiting.
   */
  @Test
  public void aSelfRegistrationToEveryDateWaitsOnAFullStoredDateAndIsSeatedOnAFreeOne() throws Exception {
    Event series = openLimitedSeries(1, 3, testuser2Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    Event fullDate = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(0));
    Event freeDate = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(1));
    // testuser2's Yes is given on the first date only, so only that date is full.
    agendaEventAttendeeService.sendEventResponse(series.getId(),
                                                 dates.get(0),
                                                 id(testuser2Identity),
                                                 EventAttendeeResponse.ACCEPTED,
                                                 true);
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOn(fullDate.getId(), testuser2Identity));
    BROADCASTS.clear();

    // testuser3 answers without being in the attendee list, which the open series allows.
    EventResponseOutcome outcome1 = agendaEventAttendeeService.sendEventResponse(series.getId(),
                                                                                 null,
                                                                                 id(testuser3Identity),
                                                                                 EventAttendeeResponse.ACCEPTED,
                                                                                 true);
    assertRows(fullDate.getId(), testuser3Identity, row(null, null, EventAttendeeResponse.WAITING));
    assertRows(freeDate.getId(), testuser3Identity, row(null, null, EventAttendeeResponse.ACCEPTED));
    // The series row reads as a single Yes, because the full first date is decided on its own row.
    assertRows(series.getId(), testuser3Identity, row(null, null, EventAttendeeResponse.ACCEPTED));
    assertEquals("the date left waiting is reported", dates.get(0), outcome1.firstWaitingOccurrenceId());
  }

  /**
   * Capacity one over five dates. testuser2 is seated everywhere, testuser4 only on the third date
   * (its range from the third until the fourth date), and testuser3 waits everywhere. testuser2's
   * No promotes testuser3 on every date except the third, which testuser4 still holds. Dates one,
   * two, four and five get a seat, the first is reported, and 4 − 1 = 3 others are counted.
   */
  @Test
  public void aPromotionAroundAFullDateCountsOnlyTheDatesWithASeat() throws Exception {
    Event series = limitedSeries(1, 5, testuser2Identity, testuser3Identity, testuser4Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    // Rows are written directly, each with the same answer date of two hours ago, so set-up
    // answers don't order the waiting list.
    replaceRows(series.getId(), testuser2Identity, row(null, null, EventAttendeeResponse.ACCEPTED));
    replaceRows(series.getId(),
                testuser4Identity,
                row(dates.get(2), dates.get(3), EventAttendeeResponse.ACCEPTED));
    replaceRows(series.getId(), testuser3Identity, row(null, null, EventAttendeeResponse.WAITING));
    BROADCASTS.clear();

    answer(series.getId(), testuser2Identity, EventAttendeeResponse.DECLINED);

    // testuser3 is split into three rows: seated before the third date, waiting on it, and seated
    // again from the fourth date.
    assertRows(series.getId(),
               testuser3Identity,
               row(null, dates.get(2), EventAttendeeResponse.ACCEPTED),
               row(dates.get(2), dates.get(3), EventAttendeeResponse.WAITING),
               row(dates.get(3), null, EventAttendeeResponse.ACCEPTED));
    EventAttendeePromotion promotion = (EventAttendeePromotion) only("exo.agenda.event.attendee.promoted").data();
    assertEquals(dates.get(0), promotion.attendee().getFromOccurrenceId());
    assertEquals("the four dates with a seat, the first one apart", 3L, promotion.otherDates());
    assertFalse(promotion.openEnded());
  }

  /**
   * A series with neither an end date nor a count has no last date. A promotion on it is expected
   * to be flagged open-ended and to report zero other dates, since the remaining dates are not
   * counted.
   */
  @Test
  public void aPromotionOnASeriesWithNoEndIsReportedOpenEnded() throws Exception {
    ZonedDateTime start = LocalDate.now().plusDays(60).atTime(9, 0).atZone(ZoneOffset.UTC);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setTimeZoneId(ZoneOffset.UTC);
    // Clearing both the end date and the count leaves the recurrence without an end.
    event.getRecurrence().setUntil(null);
    event.getRecurrence().setCount(0);
    Event series = createEvent(event, id(testuser1Identity), testuser2Identity, testuser3Identity);
    // The capacity is set after creation, since this series isn't built through limitedSeries.
    setCapacity(series.getId(), 1);
    // Only the dates within the first thirty days are collected here; the first of them is the one
    // the promotion is expected to report.
    List<ZonedDateTime> dates = occurrenceIds(series);
    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(series.getId(), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertRows(series.getId(), testuser3Identity, row(null, null, EventAttendeeResponse.WAITING));
    BROADCASTS.clear();

    answer(series.getId(), testuser2Identity, EventAttendeeResponse.DECLINED);

    EventAttendeePromotion promotion = (EventAttendeePromotion) only("exo.agenda.event.attendee.promoted").data();
    assertEquals(dates.get(0), promotion.attendee().getFromOccurrenceId());
    assertTrue(promotion.openEnded());
    assertEquals(0L, promotion.otherDates());
  }

  /**
   * Two attendees wait behind the seated one. testuser3 answered last, but its answer date is
   * moved two hours back, so it has waited longer than testuser4. The freed seat is expected to go
   * to testuser3 alone, while testuser4 keeps waiting.
   */
  @Test
  public void aSeatGivenUpOnASeriesGoesToTheLongestWaitingRowOnly() throws Exception {
    Event series = limitedSeries(1, 3, testuser2Identity, testuser4Identity, testuser3Identity);
    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(series.getId(), testuser4Identity, EventAttendeeResponse.ACCEPTED);
    answer(series.getId(), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // The order of the waiting list follows the answer date, not the order in which the answers
    // were given.
    backdate(series.getId(), rowsOf(series.getId(), testuser3Identity).get(0), 2);
    BROADCASTS.clear();

    answer(series.getId(), testuser2Identity, EventAttendeeResponse.DECLINED);

    assertRows(series.getId(), testuser3Identity, row(null, null, EventAttendeeResponse.ACCEPTED));
    assertRows(series.getId(), testuser4Identity, row(null, null, EventAttendeeResponse.WAITING));
    assertEquals(id(testuser3Identity),
                 ((EventAttendeePromotion) only("exo.agenda.event.attendee.promoted").data()).attendee().getIdentityId());
  }

  /**
   * testuser3's series rows wait before the third date and decline from it. The first two dates
   * are then stored as rows of their own, so none of the waiting series dates remains decided on
   * the series. testuser2's No promotes testuser3 on the two stored dates only. The series rows
   * stay unchanged, and the promotion is reported on the first stored date with the second counted
   * as the only other date.
   */
  @Test
  public void aWaitingRowWithNoCountedDateIsLeftWaiting() throws Exception {
    Event series = limitedSeries(1, 4, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    replaceRows(series.getId(), testuser2Identity, row(null, null, EventAttendeeResponse.ACCEPTED));
    replaceRows(series.getId(),
                testuser3Identity,
                row(null, dates.get(2), EventAttendeeResponse.WAITING),
                row(dates.get(2), null, EventAttendeeResponse.DECLINED));
    // The stored dates copy testuser3's waiting answer onto their own rows, taking those dates
    // away from the series rows.
    Event firstDate = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(0));
    Event secondDate = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(1));
    BROADCASTS.clear();

    answer(series.getId(), testuser2Identity, EventAttendeeResponse.DECLINED);

    // The series rows keep their waiting and declined parts, because no date they cover is decided
    // on them.
    assertRows(series.getId(),
               testuser3Identity,
               row(null, dates.get(2), EventAttendeeResponse.WAITING),
               row(dates.get(2), null, EventAttendeeResponse.DECLINED));
    EventAttendeePromotion promotion = (EventAttendeePromotion) only("exo.agenda.event.attendee.promoted").data();
    assertEquals("reported from the first date's own row", firstDate.getId(), promotion.attendee().getEventId());
    assertEquals("the second date's own row, and no date of the series", 1L, promotion.otherDates());
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOn(firstDate.getId(), testuser3Identity));
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOn(secondDate.getId(), testuser3Identity));
  }

  /**
   * testuser2 holds the seat from the third date, and the second date is stored as a row of its
   * own. testuser3 answers Yes from the second date. On the series, the stretch covering the
   * second date decides nothing, since that date has its own row, so it is expected to join the
   * waiting row that follows. The result is one waiting row from the second date, while the
   * outcome still reports a Yes that first waits on the third date.
   */
  @Test
  public void aStretchOfADateWithItsOwnRowTakesItsNeighboursDecision() throws Exception {
    Event series = limitedSeries(1, 5, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    answerFrom(series.getId(), dates.get(2), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(1));

    EventResponseOutcome outcome = agendaEventAttendeeService.sendUpcomingEventResponse(series.getId(),
                                                                                        dates.get(1),
                                                                                        id(testuser3Identity),
                                                                                        EventAttendeeResponse.ACCEPTED,
                                                                                        true);

    assertRows(series.getId(),
               testuser3Identity,
               row(null, dates.get(1), EventAttendeeResponse.NEEDS_ACTION),
               row(dates.get(1), null, EventAttendeeResponse.WAITING));
    // The first waiting date is the third one: the second date is decided on its own row, where a
    // seat was free.
    assertEquals(dates.get(2), outcome.firstWaitingOccurrenceId());
    assertEquals(EventAttendeeResponse.ACCEPTED, outcome.response());
  }

  /**
   * A series that started ten days ago, with twenty dates and capacity one. testuser2 holds the
   * seat on the dates before day five and declines from day five on, so the held seat lies on
   * dates already over. testuser3's Yes to every date is expected to stay one seated row: the
   * stretch over the past dates takes the decision of the dates after it instead of waiting.
   */
  @Test
  public void aStretchOfDatesOverTakesTheDecisionAfterIt() throws Exception {
    ZonedDateTime start = LocalDate.now().minusDays(10).atTime(9, 0).atZone(ZoneOffset.UTC);
    Event series = limitedSeries(start, 1, 20, testuser2Identity, testuser3Identity);
    // Five days after the start, and so five days before today.
    ZonedDateTime pastDate = start.plusDays(5);
    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answerFrom(series.getId(), pastDate, testuser2Identity, EventAttendeeResponse.DECLINED);

    answer(series.getId(), testuser3Identity, EventAttendeeResponse.ACCEPTED);

    assertRows(series.getId(), testuser3Identity, row(null, null, EventAttendeeResponse.ACCEPTED));
  }

  /**
   * testuser3 waits from the second date. Repeating the same Yes keeps the waiting row's backdated
   * answer date. A No followed by a new Yes must give the row a fresh date, which places it at the
   * end of the waiting list.
   */
  @Test
  public void aPieceKeepsItsAnswerDateOnlyWhileItsAnswerIsUnchanged() throws Exception {
    Event series = limitedSeries(1, 4, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    // The row at index one, in the sorted order rowsOf gives, is the part from the second date;
    // index zero is the untouched part before it.
    answerFrom(series.getId(), dates.get(1), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    ZonedDateTime waitingDate = backdate(series.getId(), rowsOf(series.getId(), testuser3Identity).get(1), 2);

    // The same answer again, on the same range, for the unchanged-answer check.
    answerFrom(series.getId(), dates.get(1), testuser3Identity, EventAttendeeResponse.ACCEPTED);

    EventAttendee again = rowsOf(series.getId(), testuser3Identity).get(1);
    assertEquals(EventAttendeeResponse.WAITING, again.getResponse());
    assertEquals("an unchanged answer keeps its date", waitingDate, again.getResponseDate());

    // The No is backdated one hour, so the following Yes can be checked as coming after it.
    answerFrom(series.getId(), dates.get(1), testuser3Identity, EventAttendeeResponse.DECLINED);
    ZonedDateTime declinedDate = backdate(series.getId(), rowsOf(series.getId(), testuser3Identity).get(1), 1);

    answerFrom(series.getId(), dates.get(1), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    EventAttendee rejoined = rowsOf(series.getId(), testuser3Identity).get(1);
    assertEquals(EventAttendeeResponse.WAITING, rejoined.getResponse());
    assertTrue("a Yes after a No gets a new date", rejoined.getResponseDate().isAfter(declinedDate));
  }

  /**
   * testuser2's Yes fills a capacity-one series. One capacity-reached broadcast is expected, with
   * the series id as its source and the first date as its data, and the series gets a
   * capacity-reached date. Further Yes answers while the series stays full, including a repeated
   * one, must not broadcast again.
   */
  @Test
  public void theAnswerFillingTheSeriesMarksItOnce() throws Exception {
    Event series = limitedSeries(1, 3, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);

    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);

    Broadcast reached = only("exo.agenda.event.capacity.reached");
    // The source is compared as a Long object, so the broadcast's source is expected to be the
    // boxed event id.
    assertEquals(Long.valueOf(series.getId()), reached.source());
    assertEquals(dates.get(0), reached.data());
    assertNotNull(agendaEventStorage.getEventById(series.getId()).getCapacityReachedDate());

    // The series remains full: the following answers must not mark it again.
    BROADCASTS.clear();
    answer(series.getId(), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
  }

  /**
   * The second and third dates are stored as their own rows without a capacity of their own, so
   * they hold the series limit. The single Yes fills the series and both stored dates. One
   * broadcast reports the series at its first date, while all three events get a capacity-reached
   * date.
   */
  @Test
  public void anAnswerFillingTheSeriesAndTheDatesStoredWithItsLimitReportsOnce() throws Exception {
    Event series = limitedSeries(1, 3, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    Event secondDate = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(1));
    Event thirdDate = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(2));
    BROADCASTS.clear();

    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    Broadcast reached = only("exo.agenda.event.capacity.reached");
    assertEquals(Long.valueOf(series.getId()), reached.source());
    assertEquals(dates.get(0), reached.data());
    assertNotNull(agendaEventStorage.getEventById(series.getId()).getCapacityReachedDate());
    assertNotNull(agendaEventStorage.getEventById(secondDate.getId()).getCapacityReachedDate());
    assertNotNull(agendaEventStorage.getEventById(thirdDate.getId()).getCapacityReachedDate());

    BROADCASTS.clear();
    answer(series.getId(), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
  }

  /**
   * Only the stored second date is filled, by a Yes on that date alone. The broadcast is still
   * expected to name the series as source, with the second date as data, and both the series and
   * the stored date are marked. testuser3's later Yes to every date is then seated on every series
   * row and broadcasts nothing more.
   */
  @Test
  public void aStoredDateHoldingTheSeriesLimitIsReportedThroughTheSeries() throws Exception {
    Event series = limitedSeries(1, 3, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    Event secondDate = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(1));
    BROADCASTS.clear();

    agendaEventAttendeeService.sendEventResponse(series.getId(),
                                                 dates.get(1),
                                                 id(testuser2Identity),
                                                 EventAttendeeResponse.ACCEPTED,
                                                 true);

    Broadcast reached = only("exo.agenda.event.capacity.reached");
    assertEquals(Long.valueOf(series.getId()), reached.source());
    assertEquals(dates.get(1), reached.data());
    assertNotNull(agendaEventStorage.getEventById(series.getId()).getCapacityReachedDate());
    assertNotNull(agendaEventStorage.getEventById(secondDate.getId()).getCapacityReachedDate());

    BROADCASTS.clear();
    answer(series.getId(), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // Every series row of testuser3 is a Yes; the full second date is decided on its own row.
    assertTrue(rowsOf(series.getId(), testuser3Identity).stream()
                                                        .allMatch(row -> row.getResponse() == EventAttendeeResponse.ACCEPTED));
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
  }

  /**
   * The stored second date gets a capacity of two of its own. One Yes there fills nothing. The
   * second Yes fills it and is reported with the stored date as source, leaving the series
   * unmarked. A later Yes to every date fills the capacity-one series and is reported on the
   * series itself.
   */
  @Test
  public void aStoredDateWithALimitOfItsOwnReportsOnItsOwn() throws Exception {
    Event series = limitedSeries(1, 3, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    Event secondDate = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(1));
    // From here on, the stored date no longer holds the series limit of one.
    setCapacity(secondDate.getId(), 2);
    BROADCASTS.clear();

    agendaEventAttendeeService.sendEventResponse(series.getId(),
                                                 dates.get(1),
                                                 id(testuser2Identity),
                                                 EventAttendeeResponse.ACCEPTED,
                                                 true);
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());

    agendaEventAttendeeService.sendEventResponse(series.getId(),
                                                 dates.get(1),
                                                 id(testuser3Identity),
                                                 EventAttendeeResponse.ACCEPTED,
                                                 true);
    Broadcast reached = only("exo.agenda.event.capacity.reached");
    assertEquals(Long.valueOf(secondDate.getId()), reached.source());
    assertEquals(dates.get(1), reached.data());
    // Filling a date with its own limit does not mark the series as full.
    assertNull(agendaEventStorage.getEventById(series.getId()).getCapacityReachedDate());

    BROADCASTS.clear();
    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    assertEquals(Long.valueOf(series.getId()), only("exo.agenda.event.capacity.reached").source());
  }

  /**
   * The first two dates are stored as their own rows and only the third is left on the series. A
   * Yes to every date fills all three. The broadcast reports the third date: it is the series' own
   * first date, and it is chosen over the earlier stored dates.
   */
  @Test
  public void theSeriesIsReportedAtItsOwnFirstDateWhenTheAnswerFillsIt() throws Exception {
    Event series = limitedSeries(1, 3, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(1));
    agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(0));
    BROADCASTS.clear();

    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);

    Broadcast reached = only("exo.agenda.event.capacity.reached");
    assertEquals(Long.valueOf(series.getId()), reached.source());
    assertEquals(dates.get(2), reached.data());
  }

  /**
   * Every date is stored as its own row, so the series itself decides no date. The broadcast is
   * expected to report the earliest stored date filled, still under the series id.
   */
  @Test
  public void theEarliestStoredDateFilledIsReportedWhenTheSeriesDecidesNone() throws Exception {
    Event series = limitedSeries(1, 3, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(2));
    agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(1));
    agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(0));
    BROADCASTS.clear();

    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);

    Broadcast reached = only("exo.agenda.event.capacity.reached");
    assertEquals(Long.valueOf(series.getId()), reached.source());
    assertEquals(dates.get(0), reached.data());
  }

  /**
   * The second and third dates are stored, and testuser2 answers from the second date on. The
   * earliest stored date that the answer fills, the second date, is reported.
   */
  @Test
  public void anAnswerFromADateReportsTheEarliestStoredDateItFills() throws Exception {
    Event series = limitedSeries(1, 3, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(2));
    agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(1));
    BROADCASTS.clear();

    answerFrom(series.getId(), dates.get(1), testuser2Identity, EventAttendeeResponse.ACCEPTED);

    Broadcast reached = only("exo.agenda.event.capacity.reached");
    assertEquals(Long.valueOf(series.getId()), reached.source());
    assertEquals(dates.get(1), reached.data());
  }

  /**
   * All three dates are stored, and the third is moved three days earlier with the moved flag set,
   * so it starts before the other two. The reported date is the third date's occurrence id,
   * because it is the first by start.
   */
  @Test
  public void aStoredDateMovedBeforeTheOthersIsTheOneReported() throws Exception {
    Event series = limitedSeries(1, 3, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(0));
    agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(1));
    // The third date is moved before the two others
    Event moved = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(2));
    moved.setStart(moved.getStart().minusDays(3));
    moved.setEnd(moved.getEnd().minusDays(3));
    moved.getOccurrence().setDatesModified(true);
    agendaEventStorage.updateEvent(moved);
    BROADCASTS.clear();

    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);

    Broadcast reached = only("exo.agenda.event.capacity.reached");
    assertEquals(Long.valueOf(series.getId()), reached.source());
    assertEquals(dates.get(2), reached.data());
  }

  /**
   * In the Los Angeles zone, the first and third dates are pushed one day later without the moved
   * flag, and the second date is moved one hour earlier with the flag. Say the first date's id is
   * day D at 17:00: the second starts at D+1 16:00, while the first, unflagged, is still decided
   * at D 17:00. It is therefore reported. Ordering by actual start would pick the second date,
   * since D+1 16:00 comes before the first date's shifted start at D+1 17:00.
   */
  @Test
  public void aDateNotMovedIsDecidedAtItsOwnDateNotAtItsAnchoredStart() throws Exception {
    ZoneId losAngeles = ZoneId.of("America/Los_Angeles");
    ZonedDateTime start = LocalDate.now().plusDays(60).atTime(17, 0).atZone(losAngeles);
    Event series = limitedSeries(start, 1, 3, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    // The first and third dates are shifted by one day without being flagged as moved
    for (ZonedDateTime date : List.of(dates.get(0), dates.get(2))) {
      Event dayOff = agendaEventService.saveEventExceptionalOccurrence(series.getId(), date);
      dayOff.setStart(dayOff.getStart().plusDays(1));
      dayOff.setEnd(dayOff.getEnd().plusDays(1));
      agendaEventStorage.updateEvent(dayOff);
    }
    Event moved = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(1));
    // One hour before the second date's occurrence id, expressed in Los Angeles time.
    ZonedDateTime movedStart = dates.get(1).withZoneSameInstant(losAngeles).minusHours(1);
    moved.setStart(movedStart);
    moved.setEnd(movedStart.plusHours(1));
    moved.getOccurrence().setDatesModified(true);
    agendaEventStorage.updateEvent(moved);
    BROADCASTS.clear();

    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);

    Broadcast reached = only("exo.agenda.event.capacity.reached");
    assertEquals(Long.valueOf(series.getId()), reached.source());
    // Instants are compared so the check doesn't depend on which zone the broadcast date carries.
    assertEquals(dates.get(0).toInstant(), ((ZonedDateTime) reached.data()).toInstant());
  }

  /**
   * Both attendees are seated while the series has no limit. The capacity is then lowered to one,
   * below the two seats already held. testuser2's Yes again must keep the seat it holds rather
   * than turn it into waiting.
   */
  @Test
  public void aYesAgainKeepsTheSeatHeldOnDatesBookedPastTheLimit() throws Exception {
    // Capacity zero skips setCapacity in limitedSeries, leaving the series without a limit at
    // first.
    Event series = limitedSeries(0, 3, testuser2Identity, testuser3Identity);
    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(series.getId(), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // The capacity is lowered under the seats already held
    setCapacity(series.getId(), 1);

    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);

    assertRows(series.getId(), testuser2Identity, row(null, null, EventAttendeeResponse.ACCEPTED));
  }

  /**
   * testuser2 holds the seat before the third date and testuser3 holds it from there. testuser2's
   * Yes to every date must keep the seat on the dates before the third and wait from the third
   * date, where testuser3 is seated.
   */
  @Test
  public void aSeatHeldUpToADateIsKeptOnThoseDatesOnly() throws Exception {
    Event series = limitedSeries(1, 4, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    replaceRows(series.getId(),
                testuser2Identity,
                row(null, dates.get(2), EventAttendeeResponse.ACCEPTED),
                row(dates.get(2), null, EventAttendeeResponse.DECLINED));
    replaceRows(series.getId(),
                testuser3Identity,
                row(null, dates.get(2), EventAttendeeResponse.DECLINED),
                row(dates.get(2), null, EventAttendeeResponse.ACCEPTED));

    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);

    assertRows(series.getId(),
               testuser2Identity,
               row(null, dates.get(2), EventAttendeeResponse.ACCEPTED),
               row(dates.get(2), null, EventAttendeeResponse.WAITING));
  }

  /**
   * Same rows as the test above, with the first two dates also stored as their own rows. The part
   * of testuser2's series row before the third date then covers only stored dates and decides
   * nothing. The held seat must still be kept there, while the Yes waits from the third date. The
   * series response, the sent answer and both stored dates read as a Yes.
   */
  @Test
  public void aYesAgainKeepsTheSeatHeldOverDatesThatDecideNothing() throws Exception {
    Event series = limitedSeries(1, 4, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    replaceRows(series.getId(),
                testuser2Identity,
                row(null, dates.get(2), EventAttendeeResponse.ACCEPTED),
                row(dates.get(2), null, EventAttendeeResponse.DECLINED));
    replaceRows(series.getId(),
                testuser3Identity,
                row(null, dates.get(2), EventAttendeeResponse.DECLINED),
                row(dates.get(2), null, EventAttendeeResponse.ACCEPTED));
    Event firstDate = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(0));
    Event secondDate = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(1));
    BROADCASTS.clear();

    EventResponseOutcome outcome = agendaEventAttendeeService.sendEventResponse(series.getId(),
                                                                                null,
                                                                                id(testuser2Identity),
                                                                                EventAttendeeResponse.ACCEPTED,
                                                                                true);

    assertRows(series.getId(),
               testuser2Identity,
               row(null, dates.get(2), EventAttendeeResponse.ACCEPTED),
               row(dates.get(2), null, EventAttendeeResponse.WAITING));
    assertEquals(EventAttendeeResponse.ACCEPTED, outcome.response());
    // The third date is the first where testuser2 waits; the two stored dates before it keep their
    // seat.
    assertEquals(dates.get(2), outcome.firstWaitingOccurrenceId());
    assertEquals(EventAttendeeResponse.ACCEPTED,
                 ((EventAttendee) only("exo.agenda.event.responseSent").data()).getResponse());
    // The series answer is read at its next date, the first one, which is a Yes.
    assertEquals(EventAttendeeResponse.ACCEPTED,
                 agendaEventAttendeeService.getSeriesResponse(series.getId(), id(testuser2Identity)));
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOn(firstDate.getId(), testuser2Identity));
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOn(secondDate.getId(), testuser2Identity));
  }

  /**
   * A Brisbane series at noon without a limit. A date row is stored directly with an occurrence id
   * at 01:00 Brisbane on the third date's day. That is 15:00 UTC of the previous day, while the
   * third date itself is 02:00 UTC. An answer from the third date must still reach that row, and
   * must not reach the stored second date.
   */
  @Test
  public void anAnswerFromADateReachesTheRowOfThatDateStoredEarlierThatDay() throws Exception {
    ZonedDateTime start = LocalDate.now().plusDays(60).atTime(12, 0).atZone(BRISBANE);
    Event series = limitedSeries(start, 0, 4, testuser2Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    Event dateBefore = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(1));
    // For example, noon Brisbane on the third date is 02:00 UTC, while 01:00 Brisbane on the same
    // local day is 15:00 UTC the day before.
    ZonedDateTime storedOccurrenceId = atLocalTime(dates.get(2), BRISBANE, LocalTime.of(1, 0));
    assertEquals("the row is stored on the UTC day before its date",
                 dates.get(2).toLocalDate().minusDays(1),
                 storedOccurrenceId.withZoneSameInstant(ZoneOffset.UTC).toLocalDate());
    // Stored through storage with the shifted occurrence id, rather than with the id the series
    // computes for that date.
    Event dateRow = rowStoredAt(series, storedOccurrenceId, testuser2Identity);

    answerFrom(series.getId(), dates.get(2), testuser2Identity, EventAttendeeResponse.ACCEPTED);

    assertEquals(EventAttendeeResponse.ACCEPTED, responseOn(dateRow.getId(), testuser2Identity));
    // The second date lies before the answered date, so it keeps its unanswered state.
    assertEquals(EventAttendeeResponse.NEEDS_ACTION, responseOn(dateBefore.getId(), testuser2Identity));
  }

  /**
   * An hourly series of four half-hour dates, with the last three dates stored as rows of their
   * own. An answer from the third hour must reach the third and fourth hours only. The second hour
   * falls on the same day but must stay unanswered, so dates are matched by time and not by day.
   */
  @Test
  public void anAnswerFromAnHourOfAnHourlySeriesLeavesTheHourBefore() throws Exception {
    Event series = hourlySeries(4, testuser2Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    Event hourBefore = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(1));
    Event hourFrom = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(2));
    Event hourAfter = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(3));

    answerFrom(series.getId(), dates.get(2), testuser2Identity, EventAttendeeResponse.ACCEPTED);

    assertEquals(EventAttendeeResponse.NEEDS_ACTION, responseOn(hourBefore.getId(), testuser2Identity));
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOn(hourFrom.getId(), testuser2Identity));
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOn(hourAfter.getId(), testuser2Identity));
  }

  /**
   * A series without a limit, read at its next date, which is the first date. testuser2's rows are
   * written with the later part first, so storage order can't decide the read: the first date lies
   * in the No range, which is what is read. An attendee with no row reads NEEDS_ACTION, and an
   * unknown event id throws.
   */
  @Test
  public void theSeriesAnswerIsReadAtItsNextDate() throws Exception {
    Event series = limitedSeries(0, 4, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    replaceRows(series.getId(),
                testuser2Identity,
                row(dates.get(2), null, EventAttendeeResponse.ACCEPTED),
                row(null, dates.get(2), EventAttendeeResponse.DECLINED));
    // testuser3 gets a single Maybe row covering every date.
    answer(series.getId(), testuser3Identity, EventAttendeeResponse.TENTATIVE);

    assertEquals(EventAttendeeResponse.DECLINED,
                 agendaEventAttendeeService.getSeriesResponse(series.getId(), id(testuser2Identity)));
    assertEquals(EventAttendeeResponse.TENTATIVE,
                 agendaEventAttendeeService.getSeriesResponse(series.getId(), id(testuser3Identity)));
    assertEquals(EventAttendeeResponse.NEEDS_ACTION,
                 agendaEventAttendeeService.getSeriesResponse(series.getId(), id(testuser4Identity)));
    // An id of −1 matches no stored event.
    assertThrows(ObjectNotFoundException.class,
                 () -> agendaEventAttendeeService.getSeriesResponse(-1L, id(testuser2Identity)));
  }

  /**
   * A series that ended a month ago: three daily dates starting thirty days back, with the last
   * two days after the start. With no next date left, the answer is read at the last date, which
   * falls in the Yes range.
   */
  @Test
  public void theAnswerToAnEndedSeriesIsReadAtItsLastDate() throws Exception {
    ZonedDateTime start = LocalDate.now().minusDays(30).atTime(9, 0).atZone(ZoneOffset.UTC);
    Event series = limitedSeries(start, 0, 3, testuser2Identity);
    ZonedDateTime lastDate = start.plusDays(2);
    replaceRows(series.getId(),
                testuser2Identity,
                row(null, lastDate, EventAttendeeResponse.DECLINED),
                row(lastDate, null, EventAttendeeResponse.ACCEPTED));

    assertEquals(EventAttendeeResponse.ACCEPTED,
                 agendaEventAttendeeService.getSeriesResponse(series.getId(), id(testuser2Identity)));
  }

  /**
   * A Brisbane series at 08:00, which starts at 22:00 UTC the day before and ends at 23:00 UTC.
   * Every date is then cancelled, so none is left to attend. The series answer must still be read
   * at the last date, even though that date ends on the UTC day before its own local day, and it
   * reads as the Yes given from there.
   */
  @Test
  public void aCancelledSeriesWhoseLastDateEndsOnTheUtcDayBeforeIsReadAtIt() throws Exception {
    ZonedDateTime start = LocalDate.now().plusDays(60).atTime(8, 0).atZone(BRISBANE);
    Event series = limitedSeries(start, 0, 3, testuser2Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    // The count is checked so the loop below cancels exactly the three dates.
    assertEquals(3L, dates.size());
    answerFrom(series.getId(), dates.get(2), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    // Every date of the series is cancelled
    for (ZonedDateTime date : dates) {
      Event dateRow = agendaEventService.saveEventExceptionalOccurrence(series.getId(), date);
      // Each date is stored as its own row and its status is set to cancelled, with testuser1 as
      // the modifier.
      agendaEventService.updateEventFields(dateRow.getId(),
                                           Map.of("status", List.of(EventStatus.CANCELLED.name())),
                                           false,
                                           false,
                                           id(testuser1Identity));
    }

    assertEquals(EventAttendeeResponse.ACCEPTED,
                 agendaEventAttendeeService.getSeriesResponse(series.getId(), id(testuser2Identity)));
  }

  /**
   * A series without a limit, with no date stored. At the first date, only testuser2 is seated and
   * no one waits. At the third date, testuser2 and testuser4 are seated and testuser3 waits first
   * in line. The third component is the asked identity's rank, null when that identity isn't
   * waiting.
   */
  @Test
  public void theSeatsOfADateWithNoRowOfItsOwnAreCountedOnTheSeriesAtThatDate() throws Exception {
    Event series = limitedSeries(0, 4, testuser2Identity, testuser3Identity, testuser4Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    replaceRows(series.getId(), testuser2Identity, row(null, null, EventAttendeeResponse.ACCEPTED));
    replaceRows(series.getId(),
                testuser3Identity,
                row(null, dates.get(2), EventAttendeeResponse.DECLINED),
                row(dates.get(2), null, EventAttendeeResponse.WAITING));
    replaceRows(series.getId(),
                testuser4Identity,
                row(null, dates.get(2), EventAttendeeResponse.NEEDS_ACTION),
                row(dates.get(2), null, EventAttendeeResponse.ACCEPTED));

    // testuser3 declines on the first date, so it has no rank there.
    assertEquals(new EventSeatCounts(1, 0, null),
                 agendaEventAttendeeService.getSeatCounts(series.getId(), dates.get(0), id(testuser3Identity)));
    assertEquals(new EventSeatCounts(2, 1, 1),
                 agendaEventAttendeeService.getSeatCounts(series.getId(), dates.get(2), id(testuser3Identity)));
    // Same date, asked for testuser2, who is seated, so its rank is null.
    assertEquals(new EventSeatCounts(2, 1, null),
                 agendaEventAttendeeService.getSeatCounts(series.getId(), dates.get(2), id(testuser2Identity)));
  }

  /**
   * testuser3's Yes on the second date stores that date as a row of its own. The seats of that
   * date are then counted on its row, whether it is read through the series with the date or by
   * the row's own id with no date. The third date is still counted on the series. An identity id
   * of zero asks for no rank.
   */
  @Test
  public void theSeatsOfADateWithItsOwnRowAreCountedOnItsRow() throws Exception {
    Event series = limitedSeries(0, 4, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    agendaEventAttendeeService.sendEventResponse(series.getId(),
                                                 dates.get(1),
                                                 id(testuser3Identity),
                                                 EventAttendeeResponse.ACCEPTED,
                                                 true);
    Event dateRow = agendaEventStorage.findExceptionalOccurrence(agendaEventStorage.getEventById(series.getId()),
                                                                 dates.get(1));
    assertNotNull(dateRow);

    assertEquals(new EventSeatCounts(2, 0, null),
                 agendaEventAttendeeService.getSeatCounts(series.getId(), dates.get(1), 0L));
    assertEquals(new EventSeatCounts(2, 0, null),
                 agendaEventAttendeeService.getSeatCounts(dateRow.getId(), null, 0L));
    // Only testuser2 holds a seat on the third date.
    assertEquals(new EventSeatCounts(1, 0, null),
                 agendaEventAttendeeService.getSeatCounts(series.getId(), dates.get(2), 0L));
  }

  /**
   * A lone row from the third date counts nothing at the first date and one seat from the third.
   */
  @Test
  public void aSingleRowRangedAwayFromADateCountsNothingThere() throws Exception {
    Event series = limitedSeries(0, 4, testuser2Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    replaceRows(series.getId(), testuser2Identity, row(dates.get(2), null, EventAttendeeResponse.ACCEPTED));

    assertEquals(new EventSeatCounts(0, 0, null),
                 agendaEventAttendeeService.getSeatCounts(series.getId(), dates.get(0), 0L));
    assertEquals(new EventSeatCounts(1, 0, null),
                 agendaEventAttendeeService.getSeatCounts(series.getId(), dates.get(2), 0L));
  }

  /**
   * With no date given, the series is counted at its next date, the first one. There testuser2
   * declines and testuser3 waits first in line.
   */
  @Test
  public void aSeriesReadWithNoDateIsCountedAtItsNextDate() throws Exception {
    Event series = limitedSeries(0, 4, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    replaceRows(series.getId(),
                testuser2Identity,
                row(null, dates.get(1), EventAttendeeResponse.DECLINED),
                row(dates.get(1), null, EventAttendeeResponse.ACCEPTED));
    replaceRows(series.getId(), testuser3Identity, row(null, null, EventAttendeeResponse.WAITING));

    assertEquals(new EventSeatCounts(0, 1, 1),
                 agendaEventAttendeeService.getSeatCounts(series.getId(), null, id(testuser3Identity)));
  }

  /**
   * The next date is stored as a row of its own through testuser3's answer on it, so a read with
   * no date counts that row: two seated. The second date is counted on the series: one seated.
   */
  @Test
  public void aSeriesReadWithNoDateWhoseNextDateHasItsOwnRowIsCountedOnThatRow() throws Exception {
    Event series = limitedSeries(0, 4, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    agendaEventAttendeeService.sendEventResponse(series.getId(),
                                                 dates.get(0),
                                                 id(testuser3Identity),
                                                 EventAttendeeResponse.ACCEPTED,
                                                 true);

    assertEquals(new EventSeatCounts(2, 0, null),
                 agendaEventAttendeeService.getSeatCounts(series.getId(), null, 0L));
    assertEquals(new EventSeatCounts(2, 0, null),
                 agendaEventAttendeeService.getSeatCounts(series.getId(), dates.get(0), 0L));
    assertEquals(new EventSeatCounts(1, 0, null),
                 agendaEventAttendeeService.getSeatCounts(series.getId(), dates.get(1), 0L));
  }

  /**
   * Two attendees wait with the exact same answer date, and a third has waited three hours. The
   * rank is expected to follow the promotion order: the longest waiting first, then testuser2
   * ahead of testuser3 for the tied pair.
   */
  @Test
  public void theRankOnAWaitingListIsThePromotionOrder() throws Exception {
    Event series = limitedSeries(0, 3, testuser2Identity, testuser3Identity, testuser4Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);

    // Two attendees waiting since the same instant
    ZonedDateTime sameInstant = ZonedDateTime.now(ZoneOffset.UTC).minusHours(1).withNano(0);
    for (Identity identity : List.of(testuser2Identity, testuser3Identity)) {
      replaceRows(series.getId(), identity, row(null, null, EventAttendeeResponse.WAITING));
      EventAttendee waiting = rowsOf(series.getId(), identity).get(0);
      waiting.setResponseDate(sameInstant);
      // Overwrites the two-hours-ago date that replaceRows gave each row.
      attendeeStorage.saveEventAttendee(waiting, series.getId());
    }
    // A third one waiting for longer
    replaceRows(series.getId(), testuser4Identity, row(null, null, EventAttendeeResponse.WAITING));
    backdate(series.getId(), rowsOf(series.getId(), testuser4Identity).get(0), 3);

    assertEquals(Integer.valueOf(1),
                 agendaEventAttendeeService.getSeatCounts(series.getId(), dates.get(0), id(testuser4Identity))
                                           .waitingListPosition());
    assertEquals(Integer.valueOf(2),
                 agendaEventAttendeeService.getSeatCounts(series.getId(), dates.get(0), id(testuser2Identity))
                                           .waitingListPosition());
    assertEquals(Integer.valueOf(3),
                 agendaEventAttendeeService.getSeatCounts(series.getId(), dates.get(0), id(testuser3Identity))
                                           .waitingListPosition());
  }

  /**
   * Twenty dates with no limit, started ten days ago. testuser2 said Yes to every date, then No
   * from day five on, so the first stored row is the earlier Yes. A read with no date, the series
   * attendee, and that attendee's entry in the series list must all reflect the No row at the next
   * date, not the first row.
   */
  @Test
  public void aSeriesAnswerReadWithNoDateIsTheRowAtItsNextDate() throws Exception {
    ZonedDateTime start = LocalDate.now().minusDays(10).atTime(9, 0).atZone(ZoneOffset.UTC);
    Event series = limitedSeries(start, 0, 20, testuser2Identity, testuser3Identity);
    ZonedDateTime pastDate = start.plusDays(5);
    answer(series.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answerFrom(series.getId(), pastDate, testuser2Identity, EventAttendeeResponse.DECLINED);
    assertEquals("the user's first row is the Yes before the past date", EventAttendeeResponse.ACCEPTED,
                 rowsOf(series.getId(), testuser2Identity).get(0).getResponse());

    assertEquals(EventAttendeeResponse.DECLINED,
                 agendaEventAttendeeService.getEventResponse(series.getId(), null, id(testuser2Identity)));
    // The series attendee read for testuser2 is the row that holds the next date.
    EventAttendee read = agendaEventAttendeeService.getSeriesAttendee(series.getId(), id(testuser2Identity));
    assertEquals(EventAttendeeResponse.DECLINED, read.getResponse());
    List<EventAttendee> attendees = agendaEventAttendeeService.getSeriesAttendees(series.getId());
    assertEquals(List.of(id(testuser2Identity), id(testuser3Identity)),
                 attendees.stream().map(EventAttendee::getIdentityId).sorted().toList());
    // The entry for testuser2 in the series list is the same row as the single read above.
    assertEquals(read.getId(),
                 attendees.stream().filter(attendee -> attendee.getIdentityId() == id(testuser2Identity))
                          .findFirst().orElseThrow().getId());
  }

  /**
   * testuser3's only row starts at the third date, after the next date. The read returns that
   * stored row, but presents it as NEEDS_ACTION with no answer date. The series list still
   * includes testuser3, the stored row is unchanged, and an identity with no row reads as null.
   */
  @Test
  public void anAttendeeWhoseRowsStartAfterTheNextDateIsReadWithNoAnswer() throws Exception {
    Event series = limitedSeries(0, 4, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    leaveOneRowFrom(series, dates.get(2), testuser3Identity);
    EventAttendee storedRow = rowsOf(series.getId(), testuser3Identity).get(0);

    EventAttendee read = agendaEventAttendeeService.getSeriesAttendee(series.getId(), id(testuser3Identity));
    assertEquals(storedRow.getId(), read.getId());
    assertEquals(EventAttendeeResponse.NEEDS_ACTION, read.getResponse());
    assertNull(read.getResponseDate());
    assertEquals(EventAttendeeResponse.NEEDS_ACTION,
                 agendaEventAttendeeService.getSeriesResponse(series.getId(), id(testuser3Identity)));
    List<EventAttendee> attendees = agendaEventAttendeeService.getSeriesAttendees(series.getId());
    assertEquals(List.of(id(testuser2Identity), id(testuser3Identity)),
                 attendees.stream().map(EventAttendee::getIdentityId).sorted().toList());
    assertEquals(EventAttendeeResponse.NEEDS_ACTION,
                 attendees.stream().filter(attendee -> attendee.getIdentityId() == id(testuser3Identity))
                          .findFirst().orElseThrow().getResponse());
    // Reading leaves the stored range and response intact.
    assertRows(series.getId(), testuser3Identity, row(dates.get(2), null, EventAttendeeResponse.ACCEPTED));
    assertNull(agendaEventAttendeeService.getSeriesAttendee(series.getId(), id(testuser4Identity)));
  }

  /**
   * The attendee list read back from the series is turned into fresh unanswered rows and saved
   * through a series update. testuser3's row starting at the third date must survive this save
   * unchanged.
   */
  @Test
  public void aSeriesSavedBackFromItsAttendeeListKeepsAnAttendeeAnsweringFromALaterDate() throws Exception {
    Event series = limitedSeries(0, 4, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    leaveOneRowFrom(series, dates.get(2), testuser3Identity);

    // Each entry becomes a new row with id zero on the series, keeping only the identity.
    List<EventAttendee> savedAttendees = agendaEventAttendeeService.getSeriesAttendees(series.getId()).stream()
                                                                   .map(attendee -> new EventAttendee(0,
                                                                                                      series.getId(),
                                                                                                      attendee.getIdentityId(),
                                                                                                      EventAttendeeResponse.NEEDS_ACTION))
                                                                   .collect(Collectors.toList());
    Event stored = agendaEventService.getEventById(series.getId(), ZoneOffset.UTC, id(testuser1Identity));
    // Saved from a clone of the event as read in UTC, with empty lists for the other collections
    // and testuser1 as the modifier.
    agendaEventService.updateEvent(stored.clone(),
                                   savedAttendees,
                                   Collections.emptyList(),
                                   Collections.emptyList(),
                                   null,
                                   null,
                                   false,
                                   id(testuser1Identity));

    assertRows(series.getId(), testuser3Identity, row(dates.get(2), null, EventAttendeeResponse.ACCEPTED));
  }

  /**
   * testuser2 answers Maybe to every date. testuser3 declines every date, then says Yes from the
   * third date. Filtering by Yes with no date finds the one Yes row. At the first date there is
   * none, and at the third date only testuser3 matches.
   */
  @Test
  public void aDateReadNarrowedByAnswerFiltersTheOneRowItMatches() throws Exception {
    Event series = limitedSeries(0, 4, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    answer(series.getId(), testuser2Identity, EventAttendeeResponse.TENTATIVE);
    answer(series.getId(), testuser3Identity, EventAttendeeResponse.DECLINED);
    answerFrom(series.getId(), dates.get(2), testuser3Identity, EventAttendeeResponse.ACCEPTED);

    assertEquals("one row answers Yes", 1L,
                 agendaEventAttendeeService.getEventAttendees(series.getId(),
                                                              EventAttendeeResponse.ACCEPTED).size());
    assertEquals(List.of(), agendaEventAttendeeService.getEventAttendees(series.getId(),
                                                                         dates.get(0),
                                                                         EventAttendeeResponse.ACCEPTED));
    assertEquals(List.of(id(testuser3Identity)),
                 agendaEventAttendeeService.getEventAttendees(series.getId(),
                                                              dates.get(2),
                                                              EventAttendeeResponse.ACCEPTED)
                                           .stream()
                                           .map(EventAttendee::getIdentityId)
                                           .toList());
  }

  /**
   * Capacity one, started ten days ago. The stored third date, already over, has testuser2 seated
   * and testuser3 waiting. testuser2's No to every date must reach that past row without freeing
   * the seat for testuser3: no promotion is broadcast.
   */
  @Test
  public void aNoToEveryDateGivesUpNoSeatOnADateOver() throws Exception {
    ZonedDateTime start = LocalDate.now().minusDays(10).atTime(9, 0).atZone(ZoneOffset.UTC);
    Event series = limitedSeries(start, 1, 20, testuser2Identity, testuser3Identity);
    // Returns the stored date's event id, with its own limit of one and the seat held.
    long rowId = rowOfADateOverWithItsSeatHeld(series, start.plusDays(2));

    answer(series.getId(), testuser2Identity, EventAttendeeResponse.DECLINED);

    assertEquals(EventAttendeeResponse.DECLINED, responseOn(rowId, testuser2Identity));
    assertEquals(EventAttendeeResponse.WAITING, responseOn(rowId, testuser3Identity));
    assertTrue(broadcasts("exo.agenda.event.attendee.promoted").isEmpty());
  }

  /**
   * Same set-up, with a No from the second date on, which still covers the stored third date
   * already over. Again testuser3 stays waiting and nothing is promoted.
   */
  @Test
  public void aNoFromADateGivesUpNoSeatOnALaterDateOver() throws Exception {
    ZonedDateTime start = LocalDate.now().minusDays(10).atTime(9, 0).atZone(ZoneOffset.UTC);
    Event series = limitedSeries(start, 1, 20, testuser2Identity, testuser3Identity);
    long rowId = rowOfADateOverWithItsSeatHeld(series, start.plusDays(2));

    answerFrom(series.getId(), start.plusDays(1), testuser2Identity, EventAttendeeResponse.DECLINED);

    assertEquals(EventAttendeeResponse.DECLINED, responseOn(rowId, testuser2Identity));
    assertEquals(EventAttendeeResponse.WAITING, responseOn(rowId, testuser3Identity));
    assertTrue(broadcasts("exo.agenda.event.attendee.promoted").isEmpty());
  }

  /**
   * The stored third date, still to come, gets a limit of one held by testuser3. testuser2's Yes
   * from the second date must wait on that stored date.
   */
  @Test
  public void aYesFromADateWaitsOnAFullLaterDateStillToCome() throws Exception {
    Event series = limitedSeries(1, 5, testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    Event moved = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(2));
    setCapacity(moved.getId(), 1);
    replaceRows(moved.getId(),
                testuser3Identity,
                new EventAttendee(0, moved.getId(), id(testuser3Identity), EventAttendeeResponse.ACCEPTED));
    replaceRows(moved.getId(),
                testuser2Identity,
                new EventAttendee(0, moved.getId(), id(testuser2Identity), EventAttendeeResponse.NEEDS_ACTION));

    answerFrom(series.getId(), dates.get(1), testuser2Identity, EventAttendeeResponse.ACCEPTED);

    assertEquals(EventAttendeeResponse.WAITING, responseOn(moved.getId(), testuser2Identity));
  }

  /**
   * Same full stored date with a limit of one, but on a date already over. A Yes to every date is
   * seated there, names no waiting date, and leaves the stored date without a capacity-reached
   * date.
   */
  @Test
  public void aYesToEveryDateWaitsOnNoDateOver() throws Exception {
    ZonedDateTime start = LocalDate.now().minusDays(10).atTime(9, 0).atZone(ZoneOffset.UTC);
    Event series = limitedSeries(start, 1, 20, testuser2Identity, testuser3Identity);
    Event moved = agendaEventService.saveEventExceptionalOccurrence(series.getId(), start.plusDays(2));
    setCapacity(moved.getId(), 1);
    replaceRows(moved.getId(),
                testuser3Identity,
                new EventAttendee(0, moved.getId(), id(testuser3Identity), EventAttendeeResponse.ACCEPTED));
    replaceRows(moved.getId(),
                testuser2Identity,
                new EventAttendee(0, moved.getId(), id(testuser2Identity), EventAttendeeResponse.NEEDS_ACTION));

    EventResponseOutcome outcome = agendaEventAttendeeService.sendEventResponse(series.getId(),
                                                                                 null,
                                                                                 id(testuser2Identity),
                                                                                 EventAttendeeResponse.ACCEPTED,
                                                                                 true);

    assertEquals(EventAttendeeResponse.ACCEPTED, responseOn(moved.getId(), testuser2Identity));
    assertNull(outcome.firstWaitingOccurrenceId());
    assertNull(agendaEventStorage.getEventById(moved.getId()).getCapacityReachedDate());
  }

  /**
   * Stores a full date of the series with a capacity of one, whose seat is held by testuser2 while
   * testuser3 waits on it.
   */
  private long rowOfADateOverWithItsSeatHeld(Event series, ZonedDateTime date) throws Exception {
    // Stores the date as a row of its own, then gives it a limit of one before writing the
    // attendee rows directly.
    Event moved = agendaEventService.saveEventExceptionalOccurrence(series.getId(), date);
    setCapacity(moved.getId(), 1);
    // Rows are written straight to storage, so no seat rule decides who is seated or waiting here.
    replaceRows(moved.getId(),
                testuser2Identity,
                new EventAttendee(0, moved.getId(), id(testuser2Identity), EventAttendeeResponse.ACCEPTED));
    replaceRows(moved.getId(),
                testuser3Identity,
                new EventAttendee(0, moved.getId(), id(testuser3Identity), EventAttendeeResponse.WAITING));
    return moved.getId();
  }

  /**
   * Capacity zero or below skips setCapacity, so tests pass zero for a series without a limit.
   */
  private Event limitedSeries(ZonedDateTime start, int capacity, int count, Identity... attendees) throws Exception { // NOSONAR
    Event event = newEventInstance(start, start.plusHours(1), false);
    // The series carries the zone of the given start.
    event.setTimeZoneId(start.getZone());
    // A count with no end date bounds the series to exactly that many dates.
    event.getRecurrence().setUntil(null);
    event.getRecurrence().setCount(count);

    Event created = createEvent(event, id(testuser1Identity), attendees);
    if (capacity > 0) {
      setCapacity(created.getId(), capacity);
    }
    return created;
  }

  private Event limitedSeries(int capacity, int count, Identity... attendees) throws Exception {
    // Sixty days ahead at 09:00 UTC, so every date of a short series lies in the future.
    return limitedSeries(LocalDate.now().plusDays(60).atTime(9, 0).atZone(ZoneOffset.UTC), capacity, count, attendees);
  }

  /** A limited series of the space calendar that anyone can register to. */
  private Event openLimitedSeries(int capacity, int count, Identity... attendees) throws Exception {
    ZonedDateTime start = LocalDate.now().plusDays(60).atTime(9, 0).atZone(ZoneOffset.UTC);
    Event event = newEventInstance(start, start.plusHours(1), false);
    // Placed on the space calendar and marked open, so an identity outside the attendee list can
    // register by answering.
    event.setCalendarId(spaceCalendar.getId());
    event.setOpen(true);
    event.setTimeZoneId(start.getZone());
    event.getRecurrence().setUntil(null);
    event.getRecurrence().setCount(count);

    Event created = createEvent(event, id(testuser1Identity), attendees);
    // Unlike limitedSeries, the capacity is set whatever its value.
    setCapacity(created.getId(), capacity);
    return created;
  }

  private Event hourlySeries(int count, Identity... attendees) throws Exception {
    ZonedDateTime start = LocalDate.now().plusDays(60).atTime(9, 0).atZone(ZoneOffset.UTC);
    // Half-hour dates in an hourly series, so consecutive dates do not overlap.
    Event event = newEventInstance(start, start.plusMinutes(30), false);
    event.setTimeZoneId(ZoneOffset.UTC);
    // Hourly recurrence, with the count bounding it to that many hours.
    event.getRecurrence().setFrequency(EventRecurrenceFrequency.HOURLY);
    event.getRecurrence().setUntil(null);
    event.getRecurrence().setCount(count);
    return createEvent(event, id(testuser1Identity), attendees);
  }

  /** The occurrence ids of the series, from its start to thirty days later. */
  private List<ZonedDateTime> occurrenceIds(Event series) {
    // Read back from the service so the ids come from the stored series, in its own zone.
    Event stored = agendaEventService.getEventById(series.getId());
    ZonedDateTime start = stored.getStart();
    // The period starts a day before the start so the first date is included. It runs thirty days,
    // which covers every counted series built here and only the first dates of an open-ended one.
    return agendaEventService.getEventOccurrencesInPeriod(stored,
                                                          start.minusDays(1),
                                                          start.plusDays(30),
                                                          stored.getTimeZoneId(),
                                                          0)
                             .stream()
                             .map(occurrence -> occurrence.getOccurrence().getId())
                             .collect(Collectors.toList());
  }

  /** The UTC instant of the given wall-clock time, on the day the occurrence falls in the given zone. */
  private static ZonedDateTime atLocalTime(ZonedDateTime occurrenceId, ZoneId zone, LocalTime time) {
    // For example, noon Brisbane becomes 01:00 Brisbane on the same local day, which is 15:00 UTC
    // of the day before.
    return occurrenceId.withZoneSameInstant(zone).with(time).withZoneSameInstant(ZoneOffset.UTC);
  }

  /** Stores an exceptional occurrence of the series directly with the given occurrence id. */
  private Event rowStoredAt(Event series, ZonedDateTime storedOccurrenceId, Identity... attendees) throws Exception {
    // The stored series is copied. Resetting the id to zero makes createEvent store a new event
    // under the series as parent.
    Event row = agendaEventStorage.getEventById(series.getId());
    row.setId(0);
    row.setParentId(series.getId());
    // The copy has no recurrence of its own, only the given occurrence id.
    row.setRecurrence(null);
    row.setOccurrence(new EventOccurrence(storedOccurrenceId, true, false));

    Event storedRow = agendaEventStorage.createEvent(row);
    // The given identities are saved on the new row, unanswered, with modifier zero.
    agendaEventAttendeeService.saveEventAttendees(storedRow,
                                                  Arrays.stream(attendees)
                                                        .map(attendee -> new EventAttendee(0,
                                                                                           storedRow.getId(),
                                                                                           id(attendee),
                                                                                           EventAttendeeResponse.NEEDS_ACTION))
                                                        .toList(),
                                                  0L,
                                                  false,
                                                  false,
                                                  null);
    return storedRow;
  }

  /** Leaves the attendee with a single row, answering Yes from the given date. */
  private void leaveOneRowFrom(Event series, ZonedDateTime date, Identity identity) throws Exception {
    // The Yes from the date splits the rows into a part before the date and a part from it.
    answerFrom(series.getId(), date, identity, EventAttendeeResponse.ACCEPTED);
    for (EventAttendee row : rowsOf(series.getId(), identity)) {
      // The part before the date has no first date, so deleting rows with a null start leaves only
      // the row from the date.
      if (row.getFromOccurrenceId() == null) {
        attendeeStorage.removeEventAttendee(row.getId());
      }
    }
    assertEquals("the attendee has one row, from a later date", 1L, rowsOf(series.getId(), identity).size());
  }

  /** Replaces the stored rows of the attendee by the given ones, answered two hours ago. */
  private void replaceRows(long eventId, Identity identity, EventAttendee... rows) {
    // One answer date shared by every row written in this call, so none of them precedes another
    // on a waiting list.
    ZonedDateTime responseDate = ZonedDateTime.now(ZoneOffset.UTC).minusHours(2);
    // Every existing row of the identity is deleted first, so only the given rows remain.
    rowsOf(eventId, identity).forEach(existing -> attendeeStorage.removeEventAttendee(existing.getId()));
    for (EventAttendee row : rows) {
      // Only the range and the response of each given row are used. The id is zero so a new row is
      // stored, and the event and identity come from the arguments.
      attendeeStorage.saveEventAttendee(new EventAttendee(0,
                                                          eventId,
                                                          id(identity),
                                                          row.getFromOccurrenceId(),
                                                          row.getUntilOccurrenceId(),
                                                          row.getResponse(),
                                                          responseDate),
                                        eventId);
    }
  }

  /** Moves the response date of the row back by the given hours and returns the date as read back. */
  private ZonedDateTime backdate(long eventId, EventAttendee row, int hours) {
    // The date is set on the row passed in and saved straight to storage.
    row.setResponseDate(ZonedDateTime.now(ZoneOffset.UTC).minusHours(hours));
    attendeeStorage.saveEventAttendee(row, eventId);
    // Read back through the service, so later equality checks compare against the value as stored
    // rather than as set.
    return agendaEventAttendeeService.getEventAttendees(eventId)
                                     .getEventAttendees()
                                     .stream()
                                     .filter(stored -> stored.getId() == row.getId())
                                     .findFirst()
                                     .orElseThrow()
                                     .getResponseDate();
  }

  /** Writes the capacity in a separate transaction, then evicts the cached event. */
  private void setCapacity(long eventId, int capacity) {
    // A bulk JPQL update committed in its own transaction, so the change is stored at once.
    inOtherTransaction(entityManager -> entityManager.createQuery("UPDATE AgendaEvent ev SET ev.capacity = :capacity WHERE ev.id = :id")
                                                     .setParameter("capacity", capacity)
                                                     .setParameter("id", eventId)
                                                     .executeUpdate());
    // Evicted so later reads don't return the cached event with its old capacity.
    agendaEventStorage.evictEvents(List.of(eventId));
  }

  private void answer(long eventId, Identity identity, EventAttendeeResponse response) throws Exception {
    // Without a date, the answer covers every date of the event.
    agendaEventAttendeeService.sendEventResponse(eventId, id(identity), response);
  }

  private void answerFrom(long seriesId,
                          ZonedDateTime date,
                          Identity identity,
                          EventAttendeeResponse response) throws Exception {
    // Answers from the given date onwards.
    agendaEventAttendeeService.sendUpcomingEventResponse(seriesId, date, id(identity), response);
  }

  /**
   * Removes one attendee by saving the event's attendee list without that identity, with the
   * modifier recorded on the save.
   */
  private void removeAttendee(long eventId, long removedIdentityId, long modifierId) {
    Event event = agendaEventService.getEventById(eventId);
    // All current rows of the event except those of the removed identity.
    List<EventAttendee> remainingAttendees =
                                           agendaEventAttendeeService.getEventAttendees(eventId).getEventAttendees().stream()
                                                                     .filter(attendee -> attendee.getIdentityId() != removedIdentityId)
                                                                     .collect(Collectors.toList());
    agendaEventAttendeeService.saveEventAttendees(event,
                                                  remainingAttendees,
                                                  modifierId,
                                                  false,
                                                  false,
                                                  new AgendaEventModification(eventId, event.getCalendarId(), modifierId));
  }

  private List<EventAttendee> rowsOf(long eventId, Identity identity) {
    // Sorted by first date with nulls first, so the open-start row is at index zero and the
    // indexes the tests use are stable.
    return agendaEventAttendeeService.getEventAttendees(eventId).getEventAttendees(id(identity))
                                     .stream()
                                     .sorted(Comparator.comparing(EventAttendee::getFromOccurrenceId,
                                                                  Comparator.nullsFirst(Comparator.naturalOrder())))
                                     .toList();
  }

  private EventAttendeeResponse responseOn(long eventId, Identity identity) {
    // Reads the identity's row on that event with a null occurrence id and returns its response.
    return agendaEventAttendeeService.getEventAttendees(eventId)
                                     .getEventAttendee(id(identity), null)
                                     .getResponse();
  }

  /** Compares the rows of the attendee, ordered by their first date, by range and response. */
  private void assertRows(long eventId, Identity identity, EventAttendee... expected) {
    // Rows are compared as text, so ids, identities and answer dates are ignored.
    List<String> actual = rowsOf(eventId, identity).stream().map(AgendaSeriesSeatRuleTest::describe).toList();
    assertEquals(Arrays.stream(expected).map(AgendaSeriesSeatRuleTest::describe).toList(), actual);
  }

  private static String describe(EventAttendee row) {
    // Renders a row as from..until plus the response, using instants so the zone of the dates
    // doesn't matter; an open end shows as null, for example null..null ACCEPTED.
    return instant(row.getFromOccurrenceId()) + ".." + instant(row.getUntilOccurrenceId())
        + " " + row.getResponse();
  }

  private static Object instant(ZonedDateTime date) {
    // Null stays null, so an open end prints as null.
    return date == null ? null : date.toInstant();
  }

  /** An expected row: only its range and response are compared. */
  private static EventAttendee row(ZonedDateTime from, ZonedDateTime until, EventAttendeeResponse response) {
    // Ids and identity are zero and the answer date is null, since describe reads only the range
    // and the response.
    return new EventAttendee(0, 0, 0, from, until, response, null);
  }

  private static List<Broadcast> broadcasts(String name) {
    // Locked while streaming, as a synchronized list requires for iteration.
    synchronized (BROADCASTS) {
      return BROADCASTS.stream().filter(broadcast -> broadcast.name().equals(name)).toList();
    }
  }

  private static Broadcast only(String name) {
    List<Broadcast> broadcasts = broadcasts(name);
    // The failure message lists the recordings, so a duplicate or missing broadcast shows what was
    // recorded.
    assertEquals(name + " is broadcast once: " + broadcasts, 1L, broadcasts.size());
    return broadcasts.get(0);
  }

  private static List<Long> identitiesOf(String name) {
    // The data is cast to an attendee, so this is meant for names whose broadcasts carry one, such
    // as the sent answer.
    return broadcasts(name).stream()
                           .map(broadcast -> ((EventAttendee) broadcast.data()).getIdentityId())
                           .toList();
  }

  private void inOtherTransaction(Consumer<EntityManager> write) {
    // A new entity manager from the factory, so the write does not go through the test's own
    // persistence context.
    EntityManager other = entityManagerService.getEntityManagerFactory().createEntityManager();
    try {
      other.getTransaction().begin();
      write.accept(other);
      other.getTransaction().commit();
    } finally {
      // Closed in finally, so the entity manager is released even if the write or the commit
      // fails.
      other.close();
    }
  }

  private static long id(Identity identity) {
    // Identity ids are held as strings and parsed here as longs.
    return Long.parseLong(identity.getId());
  }

  /**
   * One recorded broadcast: the name it was registered under, plus the event's source and data as
   * broadcast.
   */
  private record Broadcast(String name, Object source, Object data) {
  }

}
