/*
 * Exercises the seat rules of events with a capacity through the agenda services and their real
 * storage: each test builds an event or a series with the helpers at the bottom, answers, saves or
 * resets it, then asserts the stored responses, the rows of exception of the dates, the
 * capacity-reached mark and the signals recorded. Listeners added once, guarded by a static flag,
 * copy every watched signal into a shared synchronized list, which is emptied before and after
 * each test and again just before the step under test, so only that step's signals count. Stored
 * values such as the capacity, the zone or the mark are changed through a separate entity manager
 * whose transaction commits on its own, so the services meet them as writes of another request. A
 * statement recorder wraps the one step whose writes must be shown to run inside a transaction.
 */
package org.welvelix.agenda.service;

import static java.time.ZoneOffset.UTC;
import static org.welvelix.agenda.constant.EventAttendeeResponse.ACCEPTED;
import static org.welvelix.agenda.constant.EventAttendeeResponse.DECLINED;
import static org.welvelix.agenda.constant.EventAttendeeResponse.NEEDS_ACTION;
import static org.welvelix.agenda.constant.EventAttendeeResponse.TENTATIVE;
import static org.welvelix.agenda.constant.EventAttendeeResponse.WAITING;
import static org.welvelix.agenda.constant.EventRecurrenceFrequency.HOURLY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TransactionRequiredException;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.zone.ZoneOffsetTransition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.constant.EventRecurrenceFrequency;
import org.welvelix.agenda.model.AgendaEventModification;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeePromotion;
import org.welvelix.agenda.model.EventDateOption;
import org.welvelix.agenda.model.EventOccurrence;
import org.welvelix.agenda.model.EventRecurrence;
import org.welvelix.agenda.model.EventResponseOutcome;
import org.welvelix.agenda.model.EventSeatCounts;
import org.welvelix.agenda.service.RecordingStatementInspector.RecordedStatement;
import org.welvelix.agenda.storage.AgendaEventAttendeeStorage;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.services.listener.Listener;
import org.welvelix.social.core.identity.model.Identity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests of the rules deciding who is a participant of an event with a capacity:
 * who is admitted or laid by on the waiting list, the order of the waiting list, the promotion
 * when a seat is freed, the rows of the dates of a series, the signals of promotion and of
 * reaching of the capacity as well as the transactions the decisions are written in.
 */
public class AgendaSeatRuleTest extends BaseAgendaEventTest {

  /** Signals recorded by the listeners of this class. */
  private static final List<String> WATCHED = List.of("exo.agenda.event.responseSaved",
                                                      "exo.agenda.event.responseSent",
                                                      "exo.agenda.event.attendee.promoted",
                                                      "exo.agenda.event.capacity.reached");

  /** Signals received by the listeners of this class since their last clearing. */
  private static final List<Broadcast> BROADCASTS = Collections.synchronizedList(new ArrayList<>());

  /** Listeners are registered once. */
  private static boolean listenersRegistered;

  /**
   * Looked up again before each test and used only by inOtherTransaction, to open an entity
   * manager apart from the one the services use.
   */
  private EntityManagerService entityManagerService;

  /**
   * Storage of attendee rows, used to write, redate or remove rows directly without going through
   * the service's seat rules, so tests can build states such as forged answer dates, split rows or
   * more seated rows than the capacity.
   */
  private AgendaEventAttendeeStorage attendeeStorage;

  /**
   * Runs before each test. The two components are resolved every time, but the listeners are added
   * only on the first run because both the flag and the list are static; adding them again would
   * make each broadcast land in the list once per test run so far, and only() would then fail on
   * duplicates.
   */
  @Before
  public void registerListeners() {
    entityManagerService = (EntityManagerService) container.getComponentInstanceOfType(EntityManagerService.class);
    attendeeStorage = (AgendaEventAttendeeStorage) container.getComponentInstanceOfType(AgendaEventAttendeeStorage.class);
    if (!listenersRegistered) {
      for (String eventName : WATCHED) {
        // Each listener closes over the name of its own loop iteration, since the recorded
        // Broadcast keeps the name while the received event is kept only by its source and data.
        listenerService.addListener(eventName, new Listener<Object, Object>() {
          public void onEvent(org.welvelix.services.listener.Event<Object, Object> event) {
            BROADCASTS.add(new Broadcast(eventName, event.getSource(), event.getData()));
          }
        });
      }
      listenersRegistered = true;
    }
    // Emptied even right after registration, so signals left by an earlier test or by the
    // container's start-up never count for the current one.
    BROADCASTS.clear();
  }

  /**
   * Leaves no signals and no running statement recording behind, also when a test failed in the
   * middle of record.
   */
  @After
  public void clearRecordings() {
    BROADCASTS.clear();
    RecordingStatementInspector.stop();
  }

  /**
   * With one seat already taken by testuser2, a Yes from testuser3 is turned into WAITING in the
   * returned outcome, in the stored row and in the signal, while the seated guest keeps ACCEPTED.
   */
  @Test
  public void aYesOnAFullEventWaits() throws Exception {
    Event event = limitedEvent(1, testuser2Identity, testuser3Identity);
    answer(event.getId(), testuser2Identity, ACCEPTED);

    // Emptied after the first answer so that only() below finds the single response-saved signal
    // of testuser3 and not the one of testuser2.
    BROADCASTS.clear();
    // The five-argument form with a null date answers the event as a whole rather than one date of
    // a series, which is why the outcome names no first waiting date.
    EventResponseOutcome outcome = agendaEventAttendeeService.sendEventResponse(event.getId(),
                                                                                null,
                                                                                id(testuser3Identity),
                                                                                ACCEPTED,
                                                                                true);
    assertEquals(WAITING, outcome.response());
    assertNull("an event of no series has no date to open", outcome.firstWaitingOccurrenceId());
    assertEquals(WAITING, responseOf(event.getId(), testuser3Identity));
    assertEquals(ACCEPTED, responseOf(event.getId(), testuser2Identity));
    // The signal reports the answer as decided and not as the one asked for.
    assertEquals(WAITING, ((EventAttendee) only("exo.agenda.event.responseSaved").data()).getResponse());
  }

  /**
   * Asking directly for WAITING is upgraded to ACCEPTED when a seat is free: on a two-seat event
   * with no one seated, and on an event of capacity 0, which these tests treat as having no limit.
   */
  @Test
  public void aPlaceOnTheWaitingListAskedWithAFreeSeatIsAYes() throws Exception {
    Event limited = limitedEvent(2, testuser2Identity);
    // limitedEvent writes a capacity of 0 here; the second assertion below shows that 0 admits
    // everyone instead of refusing everyone.
    Event unlimited = limitedEvent(0, testuser3Identity);

    answer(limited.getId(), testuser2Identity, WAITING);
    answer(unlimited.getId(), testuser3Identity, WAITING);

    assertEquals(ACCEPTED, responseOf(limited.getId(), testuser2Identity));
    assertEquals(ACCEPTED, responseOf(unlimited.getId(), testuser3Identity));
  }

  /**
   * A repeated Yes from a seated guest changes neither the seat nor the answer date, while a Yes
   * given after a No counts as a new answer with a new date.
   */
  @Test
  public void aSeatedAttendeeKeepsTheSeatAndTheDateOfTheAnswer() throws Exception {
    Event event = limitedEvent(1, testuser2Identity);

    answer(event.getId(), testuser2Identity, ACCEPTED);
    // The date of the first Yes, the baseline the repeated Yes must keep and the later Yes must
    // exceed.
    ZonedDateTime answeredAt = rowOf(event.getId(), testuser2Identity).getResponseDate();
    assertNotNull(answeredAt);

    // A repeated "yes" keeps the seat and the date of the answer.
    answer(event.getId(), testuser2Identity, ACCEPTED);
    EventAttendee row = rowOf(event.getId(), testuser2Identity);
    assertEquals(ACCEPTED, row.getResponse());
    assertEquals(answeredAt.toInstant(), row.getResponseDate().toInstant());

    // But a "yes" given again after a "no" is a new answer and therefore a new date.
    answer(event.getId(), testuser2Identity, DECLINED);
    // A few milliseconds of pause so the Yes after the No is dated strictly later than the first
    // Yes, which isAfter requires; two answers within the same clock tick would otherwise carry
    // equal dates.
    Thread.sleep(5);
    answer(event.getId(), testuser2Identity, ACCEPTED);
    assertTrue("a Yes given again after a No is dated anew", rowOf(event.getId(), testuser2Identity).getResponseDate().isAfter(answeredAt));
  }

  /**
   * A TENTATIVE answer holds no seat: with a single seat, testuser3's later Yes is still admitted
   * rather than put on the waiting list.
   */
  @Test
  public void aMaybeNeverTakesASeat() throws Exception {
    Event event = limitedEvent(1, testuser2Identity, testuser3Identity);

    answer(event.getId(), testuser2Identity, TENTATIVE);
    answer(event.getId(), testuser3Identity, ACCEPTED);

    assertEquals(TENTATIVE, responseOf(event.getId(), testuser2Identity));
    assertEquals(ACCEPTED, responseOf(event.getId(), testuser3Identity));
  }

  /**
   * A No from the seated guest promotes the guest waiting the longest by answer date, not by order
   * of arrival, and writes both changes inside the transaction of the No.
   */
  @Test
  public void aNoFromASeatPromotesTheLongestWaitingInTheSameTransaction() throws Exception {
    Event event = limitedEvent(1, testuser2Identity, testuser3Identity, testuser4Identity);
    long eventId = event.getId();
    // After these three Yes answers testuser2 holds the one seat, and testuser3 and testuser4
    // wait, in that order of arrival.
    answer(eventId, testuser2Identity, ACCEPTED);
    answer(eventId, testuser3Identity, ACCEPTED);
    answer(eventId, testuser4Identity, ACCEPTED);

    // testuser4 is dated as the one waiting the longest, before testuser3.
    EventAttendee firstToWait = rowOf(eventId, testuser3Identity);
    EventAttendee secondToWait = rowOf(eventId, testuser4Identity);
    // Redating reverses the arrival order: testuser4 now answered two hours ago and testuser3 one
    // hour ago, so a waiting list ordered by answer date has testuser4 first even though testuser3
    // arrived first.
    ZonedDateTime longestWaiting = ZonedDateTime.now(ZoneOffset.UTC).minusHours(2);
    secondToWait.setResponseDate(longestWaiting);
    attendeeStorage.saveEventAttendee(secondToWait, eventId);
    firstToWait.setResponseDate(longestWaiting.plusHours(1));
    attendeeStorage.saveEventAttendee(firstToWait, eventId);

    // Emptied so the signals checked below are only those of the No and of the promotion it
    // causes.
    BROADCASTS.clear();
    // Every SQL statement issued while answering No is recorded together with whether a
    // transaction was active, for the checks at the end of the test.
    List<RecordedStatement> statements = record(() -> answer(eventId,
                                                             testuser2Identity,
                                                             DECLINED));

    // testuser4, waiting since two hours ago by the forged date, takes the freed seat; testuser3,
    // waiting since one hour ago, stays on the list.
    assertEquals(ACCEPTED, responseOf(eventId, testuser4Identity));
    assertEquals(WAITING, responseOf(eventId, testuser3Identity));
    // The promoted row is redated at promotion, e.g. now against the forged now minus one hour,
    // rather than keeping its old waiting date.
    assertTrue("the promotion is dated when it happens",
               rowOf(eventId, testuser4Identity).getResponseDate().isAfter(longestWaiting.plusHours(1)));

    // The promotion signal carries the promotion record as data and the attendee row as it stood
    // before, still WAITING, as source.
    Broadcast promoted = only("exo.agenda.event.attendee.promoted");
    EventAttendeePromotion promotion = (EventAttendeePromotion) promoted.data();
    assertEquals(id(testuser4Identity), promotion.attendee().getIdentityId());
    assertEquals("the promotion is told as a Yes", ACCEPTED, promotion.attendee().getResponse());
    assertEquals("an event that is not recurring has no other date", 0L, promotion.otherDates());
    assertFalse(promotion.openEnded());
    assertEquals(WAITING, ((EventAttendee) promoted.source()).getResponse());

    // The response-sent signal goes out for the No only; the promotion reaches the response-saved
    // signal instead, as the next assertion checks.
    assertEquals("only the No is an answer sent", List.of(id(testuser2Identity)), identitiesOf("exo.agenda.event.responseSent"));
    assertTrue("the promoted attendee's answer is reported as saved",
               identitiesOf("exo.agenda.event.responseSaved").contains(id(testuser4Identity)));

    // The "no" and the promotion are written within the transaction of the request.
    List<RecordedStatement> attendeeWrites =
                                           statements.stream().filter(AgendaSeatRuleTest::isAttendeeWrite).toList();
    // At least two writes to the attendee table, one for the No and one for the promotion; any
    // extra write is allowed but must also pass the transaction check.
    assertTrue("the No and the promotion are both written: " + attendeeWrites, attendeeWrites.size() >= 2);
    // Each recorded write is checked on its own, so a promotion written after the request's
    // transaction ended fails here even if the No passed.
    assertTrue("an attendee row was written outside the No's transaction: " + attendeeWrites,
               attendeeWrites.stream().allMatch(RecordedStatement::inTransaction));
  }

  /**
   * A guest whose rows are split at the event start, declined until it and accepted from it, is
   * counted by the seat the later row holds, both when answering Yes again over capacity and when
   * answering No under it.
   */
  @Test
  public void anAnswerFromAnAttendeeWhoseLaterRowHoldsTheSeatCountsThatSeat() throws Exception {
    Event event = limitedEvent(1, testuser2Identity, testuser3Identity, testuser4Identity);
    long eventId = event.getId();
    answer(eventId, testuser2Identity, ACCEPTED);
    answer(eventId, testuser3Identity, ACCEPTED);
    // With one seat, testuser2 sits and testuser3 waits.
    assertEquals(WAITING, responseOf(eventId, testuser3Identity));

    // testuser4 is set over the capacity, and testuser2's seat is held by the later of its two rows.
    EventAttendee overCapacity = rowOf(eventId, testuser4Identity);
    overCapacity.setResponse(ACCEPTED);
    attendeeStorage.saveEventAttendee(overCapacity, eventId);

    // The split happens at the single event's own start; rowOf returns the row valid until that
    // date, which is the declined one.
    splitAtDate(eventId, testuser2Identity, event.getStart(), DECLINED, ACCEPTED);
    assertEquals("the row read first is the declined one", DECLINED, responseOf(eventId, testuser2Identity));

    // This Yes must not treat testuser2 as a newcomer to a pool that is already over capacity: the
    // seat already held by the later row is kept, so the answer stays ACCEPTED rather than
    // WAITING.
    answer(eventId, testuser2Identity, ACCEPTED);
    assertEquals("a Yes again keeps the seat held by the later row", ACCEPTED, responseOf(eventId, testuser2Identity));

    // Under the capacity, a "no" gives up the seat held by the later row to the waiting list.
    EventAttendee underCapacity = rowOf(eventId, testuser4Identity);
    underCapacity.setResponse(DECLINED);
    attendeeStorage.saveEventAttendee(underCapacity, eventId);
    splitAtDate(eventId, testuser2Identity, event.getStart(), DECLINED, ACCEPTED);

    // The No releases the seat of the later row, and testuser3, still waiting, is promoted into
    // it.
    answer(eventId, testuser2Identity, DECLINED);
    assertEquals("a No gives up the seat held by the later row", ACCEPTED, responseOf(eventId, testuser3Identity));
  }

  /**
   * Two ACCEPTED rows of the same guest take both seats of a two-seat pool; a Yes merges them into
   * one row, which frees one seat for the guest waiting.
   */
  @Test
  public void aYesMergingTwoSeatedRowsGivesTheFreedSeatToTheWaitingList() throws Exception {
    Event event = limitedEvent(2, testuser2Identity, testuser3Identity);
    long eventId = event.getId();
    splitAtDate(eventId, testuser2Identity, event.getStart(), ACCEPTED, ACCEPTED);
    answer(eventId, testuser3Identity, ACCEPTED);
    // The two rows of testuser2 count as two seats, so testuser3's Yes waits.
    assertEquals("two seated rows fill the pool", WAITING, responseOf(eventId, testuser3Identity));

    answer(eventId, testuser2Identity, ACCEPTED);

    assertEquals(ACCEPTED, responseOf(eventId, testuser2Identity));
    // The merge leaves a single row.
    assertEquals(1, agendaEventAttendeeService.getEventAttendees(eventId).getEventAttendees(id(testuser2Identity)).size());
    assertEquals("the freed seat goes to the waiting list", ACCEPTED, responseOf(eventId, testuser3Identity));
  }

  /**
   * A Yes repeating the stored answer leaves a null answer date null instead of stamping it with
   * the time of the request.
   */
  @Test
  public void anUnchangedAnswerKeepsANullAnswerDate() throws Exception {
    Event event = limitedEvent(2, testuser2Identity);
    long eventId = event.getId();
    answer(eventId, testuser2Identity, ACCEPTED);
    EventAttendee row = rowOf(eventId, testuser2Identity);
    // The date is cleared directly in storage, a state the service is not asked to produce here.
    row.setResponseDate(null);
    attendeeStorage.saveEventAttendee(row, eventId);

    assertNull(rowOf(eventId, testuser2Identity).getResponseDate());
    answer(eventId, testuser2Identity, ACCEPTED);

    assertEquals(ACCEPTED, responseOf(eventId, testuser2Identity));
    assertNull(rowOf(eventId, testuser2Identity).getResponseDate());
  }

  /**
   * The same rule across two rows that the Yes merges: neither row changes its answer, so the
   * merged row keeps the null date of the row valid from the split date.
   */
  @Test
  public void anUnchangedAnswerOverSeveralRowsKeepsTheirNullAnswerDate() throws Exception {
    Event event = limitedEvent(2, testuser2Identity);
    long eventId = event.getId();
    splitAtDate(eventId, testuser2Identity, event.getStart(), ACCEPTED, ACCEPTED);
    // The row valid from the date has no date of response.
    EventAttendee readSecond = agendaEventAttendeeService.getEventAttendees(eventId)
                                                         .getEventAttendees(id(testuser2Identity))
                                                         .stream()
                                                         .filter(row -> row.getFromOccurrenceId() != null)
                                                         .findFirst()
                                                         .orElseThrow();
    readSecond.setResponseDate(null);
    attendeeStorage.saveEventAttendee(readSecond, eventId);

    answer(eventId, testuser2Identity, ACCEPTED);

    assertEquals(1, agendaEventAttendeeService.getEventAttendees(eventId).getEventAttendees(id(testuser2Identity)).size());
    assertEquals(ACCEPTED, responseOf(eventId, testuser2Identity));
    assertNull(rowOf(eventId, testuser2Identity).getResponseDate());
  }

  /**
   * When a Yes merges two waiting rows, the merged row keeps the earliest waiting date among them,
   * not the date of the row read first.
   */
  @Test
  public void aYesAgainKeepsTheEarliestPlaceOnTheWaitingListOfItsRows() throws Exception {
    Event event = limitedEvent(1, testuser2Identity, testuser3Identity, testuser4Identity);
    long eventId = event.getId();
    // testuser4 takes the seat and testuser3 waits, its answer then redated to 90 minutes ago.
    answer(eventId, testuser4Identity, ACCEPTED);
    answer(eventId, testuser3Identity, ACCEPTED);
    ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
    EventAttendee waiting = rowOf(eventId, testuser3Identity);
    waiting.setResponseDate(now.minusMinutes(90));
    attendeeStorage.saveEventAttendee(waiting, eventId);
    // testuser2 waits on two rows, the one read first being dated after testuser3.
    splitAtDate(eventId, testuser2Identity, event.getStart(), WAITING, WAITING);
    EventAttendee readFirst = rowOf(eventId, testuser2Identity);
    // The row read first is redated to one hour ago, behind testuser3's 90 minutes; only the other
    // row keeps the two-hour date.
    readFirst.setResponseDate(now.minusHours(1));
    attendeeStorage.saveEventAttendee(readFirst, eventId);

    // The seat is still held by testuser4, so the Yes leaves testuser2 waiting, now on one merged
    // row.
    answer(eventId, testuser2Identity, ACCEPTED);
    assertEquals(WAITING, responseOf(eventId, testuser2Identity));

    // When testuser4 leaves, the merged row of testuser2 is promoted ahead of testuser3: it kept
    // the 120-minute date, which beats 90, whereas the 60-minute date of the row read first would
    // have lost.
    answer(eventId, testuser4Identity, DECLINED);
    assertEquals("the earliest place of its rows is kept", ACCEPTED, responseOf(eventId, testuser2Identity));
    assertEquals(WAITING, responseOf(eventId, testuser3Identity));
  }

  /**
   * A Yes over rows of which one answered No changes the answer on the dates of that row, so the
   * merged row gets a fresh answer date even though the accepted row had none.
   */
  @Test
  public void aYesAfterANoOnSomeRowsGetsANewAnswerDate() throws Exception {
    Event event = limitedEvent(2, testuser2Identity);
    long eventId = event.getId();
    // Two rows, one answering "yes" and the later one "no".
    splitAtDate(eventId, testuser2Identity, event.getStart(), ACCEPTED, DECLINED);
    // The row answering "yes" has no date of response.
    EventAttendee seated = rowOf(eventId, testuser2Identity);
    seated.setResponseDate(null);
    attendeeStorage.saveEventAttendee(seated, eventId);

    // Lower bound taken just before the answer; the new answer date must lie after it.
    ZonedDateTime before = ZonedDateTime.now(ZoneOffset.UTC).minusSeconds(1);
    answer(eventId, testuser2Identity, ACCEPTED);

    EventAttendee row = rowOf(eventId, testuser2Identity);
    assertEquals(ACCEPTED, row.getResponse());
    assertNotNull("the answer changed on some dates", row.getResponseDate());
    assertTrue(row.getResponseDate().isAfter(before));
  }

  /**
   * Dropping the seated guest from the saved attendee list frees the seat as a No would, and the
   * waiting guest is promoted with a single promotion signal naming that guest.
   */
  @Test
  public void removingASeatedAttendeePromotesTheFirstWaiting() throws Exception {
    Event event = limitedEvent(1, testuser2Identity, testuser3Identity);
    long eventId = event.getId();
    answer(eventId, testuser2Identity, ACCEPTED);
    answer(eventId, testuser3Identity, ACCEPTED);

    BROADCASTS.clear();
    removeAttendee(eventId, id(testuser2Identity), id(testuser1Identity));

    assertEquals(ACCEPTED, responseOf(eventId, testuser3Identity));
    assertEquals(id(testuser3Identity),
                 ((EventAttendeePromotion) only("exo.agenda.event.attendee.promoted").data()).attendee().getIdentityId());
  }

  /**
   * When one save both frees a seat and adds the saver's own Yes, the freed seat goes to the guest
   * already waiting and the saver's Yes waits.
   */
  @Test
  public void aSeatFreedByASaveGoesToTheWaitingListBeforeTheSaver() throws Exception {
    Event event = limitedEvent(1, testuser2Identity, testuser3Identity);
    long eventId = event.getId();
    answer(eventId, testuser2Identity, ACCEPTED);
    answer(eventId, testuser3Identity, ACCEPTED);
    assertEquals(WAITING, responseOf(eventId, testuser3Identity));

    // testuser2 is left out of the saved list, testuser3 waits longer than testuser1 adding himself.
    List<EventAttendee> savedList = new ArrayList<>(List.of(rowOf(eventId, testuser3Identity)));
    savedList.add(new EventAttendee(0, eventId, id(testuser1Identity), ACCEPTED));
    agendaEventAttendeeService.saveEventAttendees(agendaEventService.getEventById(eventId),
                                                  savedList,
                                                  id(testuser1Identity),
                                                  false,
                                                  false,
                                                  new AgendaEventModification(eventId, event.getCalendarId(), id(testuser1Identity)));

    // testuser2 has no row any more, so responseOf returns null.
    assertNull(responseOf(eventId, testuser2Identity));
    assertEquals(ACCEPTED, responseOf(eventId, testuser3Identity));
    assertEquals(WAITING, responseOf(eventId, testuser1Identity));
  }

  /**
   * The capacity-reached date is set and the signal sent only by the answer that takes the last
   * seat, and only once: here the second Yes on two seats, while later answers to the full pool
   * send nothing.
   */
  @Test
  public void theAnswerFillingTheLastSeatMarksThePoolOnce() throws Exception {
    Event event = limitedEvent(2, testuser2Identity, testuser3Identity, testuser4Identity);
    long eventId = event.getId();

    answer(eventId, testuser2Identity, ACCEPTED);
    // One seat of two is taken, so the pool is neither marked nor signalled.
    assertNull(agendaEventStorage.getEventById(eventId).getCapacityReachedDate());
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());

    answer(eventId, testuser3Identity, ACCEPTED);
    assertNotNull(agendaEventStorage.getEventById(eventId).getCapacityReachedDate());
    // The capacity signal carries the event id, boxed as a Long, as its source.
    assertEquals(Long.valueOf(eventId), only("exo.agenda.event.capacity.reached").source());

    // The pool stays full and does not signal it again.
    answer(eventId, testuser4Identity, ACCEPTED);
    answer(eventId, testuser3Identity, ACCEPTED);
    assertEquals(1, broadcasts("exo.agenda.event.capacity.reached").size());
  }

  /**
   * The seat decision must read the capacity from the stored, locked event row rather than from
   * the cached event, which still says two after the capacity was lowered to one elsewhere.
   */
  @Test
  public void theDecisionReadsTheCapacityOfTheLockedRow() throws Exception {
    Event event = limitedEvent(2, testuser2Identity, testuser3Identity);
    long eventId = event.getId();
    answer(eventId, testuser2Identity, ACCEPTED);
    // This storage read fills the cache with the capacity of two.
    assertEquals("the cache is warm", 2, agendaEventStorage.getEventById(eventId).getCapacity().intValue());

    // The capacity is lowered in another transaction, the cached one is stale.
    inOtherTransaction(entityManager -> entityManager.createQuery("UPDATE AgendaEvent ev SET ev.capacity = 1 WHERE ev.id = :id")
                                                     .setParameter("id", eventId)
                                                     .executeUpdate());
    // Unlike setCapacity, no eviction follows the update here, so the cached copy still reports
    // two while the store holds one.
    assertEquals("and stale", 2, agendaEventStorage.getEventById(eventId).getCapacity().intValue());

    // The Yes is judged against a capacity of one, so testuser3 waits; the cached two would have
    // seated it.
    answer(eventId, testuser3Identity, ACCEPTED);
    assertEquals(WAITING, responseOf(eventId, testuser3Identity));
  }

  /**
   * A date of a series that has its own row of exception is a separate pool: a capacity of one set
   * on that row only makes the second Yes to the date wait there, while the series row is left
   * unanswered.
   */
  @Test
  public void aDateWithItsOwnRowIsItsOwnPool() throws Exception {
    Event series = futureSeries(testuser2Identity, testuser3Identity);
    // The second date listed by occurrenceIds.
    ZonedDateTime date = occurrenceIds(series).get(1);
    Event occurrence = agendaEventService.saveEventExceptionalOccurrence(series.getId(), date);
    setCapacity(occurrence.getId(), 1);

    EventResponseOutcome first = answerDate(series.getId(), date, testuser2Identity, ACCEPTED);
    EventResponseOutcome second = answerDate(series.getId(), date, testuser3Identity, ACCEPTED);

    assertEquals(ACCEPTED, first.response());
    // A seated answer has no date to report as waiting.
    assertNull(first.firstWaitingOccurrenceId());
    assertEquals(WAITING, second.response());
    // The outcome names the occurrence identifier of the date where the answer waits, compared as
    // instants because the two values may be expressed in different zones.
    assertEquals(occurrence.getOccurrence().getId().toInstant(), second.firstWaitingOccurrenceId().toInstant());
    assertEquals(WAITING, responseOf(occurrence.getId(), testuser3Identity));
    // The series row of testuser3 is untouched: answering one date does not answer the series.
    assertEquals(NEEDS_ACTION, responseOf(series.getId(), testuser3Identity));
  }

  /**
   * Two guests answering the same date must share one row of exception, created by the first
   * answer and reused by the second, with both answers stored on it.
   */
  @Test
  public void answeringADateCreatesItsRowOnce() throws Exception {
    Event series = futureSeries(testuser2Identity, testuser3Identity);
    ZonedDateTime date = occurrenceIds(series).get(1);

    answerDate(series.getId(), date, testuser2Identity, ACCEPTED);
    answerDate(series.getId(), date, testuser3Identity, DECLINED);

    List<Long> rows = agendaEventStorage.getExceptionalOccurenceIds(series.getId());
    assertEquals("the date has one row: " + rows, 1, rows.size());
    assertEquals(ACCEPTED, responseOf(rows.get(0), testuser2Identity));
    assertEquals(DECLINED, responseOf(rows.get(0), testuser3Identity));
  }

  /**
   * For all-day series west of UTC (New York) and east of it (Tokyo), two answers to the second
   * date land on a single row whose identifier falls on that date's day.
   */
  @Test
  public void anAllDayDateIsAnsweredOnOneRowOfItsDayOnBothSidesOfUtc() throws Exception {
    for (ZoneId zone : List.of(ZoneId.of("America/New_York"), ZoneId.of("Asia/Tokyo"))) {
      Event series = allDaySeries(zone, testuser2Identity, testuser3Identity);
      ZonedDateTime date = occurrenceIds(series).get(1);
      // The day expected is the series' local start day plus one, since the second listed date of
      // these all-day series is the day after the first.
      LocalDate expectedDay = series.getStart().withZoneSameLocal(zone).toLocalDate().plusDays(1);

      answerDate(series.getId(), date, testuser2Identity, ACCEPTED);
      // A second attendee answers on the same date.
      answerDate(series.getId(), date, testuser3Identity, ACCEPTED);

      List<Long> rows = agendaEventStorage.getExceptionalOccurenceIds(series.getId());
      assertEquals(zone + ": the date has one row: " + rows, 1, rows.size());
      ZonedDateTime rowDate = agendaEventStorage.getEventById(rows.get(0)).getOccurrence().getId();
      // The stored identifier's date, read in the zone the identifier carries, must equal the day
      // answered on both sides of UTC.
      assertEquals(zone + ": the row is the date answered", expectedDay, rowDate.toLocalDate());
    }
  }

  /**
   * The seat counts of an all-day date are read from its own row whichever moment of the day names
   * it, and a later date without a row of its own reads the series answers valid at it.
   */
  @Test
  public void theSeatsOfAnAllDayDateAreCountedOnItsOwnRowOnBothSidesOfUtc() throws Exception {
    for (ZoneId zone : List.of(ZoneId.of("America/New_York"), ZoneId.of("Asia/Tokyo"))) {
      Event series = allDaySeries(zone, testuser2Identity, testuser3Identity);
      List<ZonedDateTime> dates = occurrenceIds(series);

      answerDate(series.getId(), dates.get(1), testuser2Identity, ACCEPTED);
      answerDate(series.getId(), dates.get(1), testuser3Identity, ACCEPTED);
      assertEquals(zone + ": the date has its own row", 1, agendaEventStorage.getExceptionalOccurenceIds(series.getId()).size());

      // The seats are those of the date whatever moment of its day it is read at.
      for (ZonedDateTime read : List.of(dates.get(1),
                                        dates.get(1),
                                        dates.get(1).toLocalDate().atStartOfDay(zone),
                                        localMidnight(dates.get(1), zone))) {
        assertEquals(zone + ", read at " + read,
                     new EventSeatCounts(2, 0, null),
                     agendaEventAttendeeService.getSeatCounts(series.getId(), read, 0));
      }
      // The third date has no row and no answers yet, so every count is zero.
      assertEquals(zone + ": the next date", new EventSeatCounts(0, 0, null),
                   agendaEventAttendeeService.getSeatCounts(series.getId(), dates.get(2), 0));

      // The same on the next date, answered from it on.
      agendaEventAttendeeService.sendUpcomingEventResponse(series.getId(), dates.get(2), id(testuser2Identity), ACCEPTED);
      for (ZonedDateTime read : List.of(dates.get(2), localMidnight(dates.get(2), zone))) {
        assertEquals(zone + ": the next date, read at " + read,
                     new EventSeatCounts(1, 0, null),
                     agendaEventAttendeeService.getSeatCounts(series.getId(), read, 0));
      }
    }
  }

  /**
   * A row of exception stored at local midnight in Tokyo, a moment on the previous UTC day, is
   * still found as the row of the date: the answer goes to it and no second row is created.
   */
  @Test
  public void aDateRowStoredTwelveHoursFromItsUtcDayIsFound() throws Exception {
    ZoneId tokyo = ZoneId.of("Asia/Tokyo");
    Event series = allDaySeries(tokyo, testuser2Identity);
    ZonedDateTime date = occurrenceIds(series).get(1);
    // The row is written straight through storage at the chosen identifier, as rowStoredAt does.
    Event legacyRow = rowStoredAt(series, localMidnight(date, tokyo), testuser2Identity);

    answerDate(series.getId(), date, testuser2Identity, ACCEPTED);

    assertEquals(List.of(legacyRow.getId()), agendaEventStorage.getExceptionalOccurenceIds(series.getId()));
    assertEquals(ACCEPTED, responseOf(legacyRow.getId(), testuser2Identity));
  }

  /**
   * In zones east of UTC up to UTC+14 and in New York west of it, rows stored at local midnight of
   * two consecutive dates are told apart: the answer and the read of the second date reach its
   * row, never the next date's.
   */
  @Test
  public void aLegacyAllDayRowIsTheRowOfItsDateInTheSeriesZone() throws Exception {
    for (ZoneId zone : List.of(ZoneId.of("Asia/Tokyo"),
                              ZoneId.of("Pacific/Tongatapu"),
                              ZoneId.of("Pacific/Kiritimati"),
                              ZoneId.of("America/New_York"))) {
      Event series = allDaySeries(zone, testuser2Identity);
      List<ZonedDateTime> dates = occurrenceIds(series);

      // Rows of the dates stored at their midnight in the series zone.
      Event nextDateRow = rowStoredAt(series, localMidnight(dates.get(2), zone), testuser2Identity);
      Event dateRow = rowStoredAt(series, localMidnight(dates.get(1), zone), testuser2Identity);

      answerDate(series.getId(), dates.get(1), testuser2Identity, ACCEPTED);

      assertEquals(zone + ": the date's row is answered", ACCEPTED, responseOf(dateRow.getId(), testuser2Identity));
      assertEquals(zone + ": the next date's row is not", NEEDS_ACTION, responseOf(nextDateRow.getId(), testuser2Identity));
      assertEquals(zone + ": the read of the date finds its row", dateRow.getId(),
                   agendaEventService.getExceptionalOccurrenceEvent(series.getId(), dates.get(1)).getId());
    }
  }

  /**
   * In zones whose clocks jump forward at the change day, an all-day date's identifier is not at
   * UTC midnight, yet each such date and the day after it must be answered on a row of its own,
   * leaving the eve's row alone.
   */
  @Test
  public void anAnswerToADateStartingPastMidnightAnswersThatDate() throws Exception {
    for (ZoneId zone : List.of(ZoneId.of("America/Santiago"), ZoneId.of("America/Havana"))) {
      // The local day of the next forward change, named for the day the test expects to lack its
      // midnight.
      LocalDate dayWithoutMidnight = nextChangeOfOffset(zone, true);
      // The series starts the day before, and its first date has its row of exception.
      Event series = allDaySeries(dayWithoutMidnight.minusDays(1), zone, testuser2Identity);
      List<ZonedDateTime> dates = occurrenceIds(series);
      // The eve gets its row before any answer, so an answer that drifted back a day would show up
      // on this row below.
      Event eveRow = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(0));

      for (int i = 1; i < 3; i++) {
        ZonedDateTime date = dates.get(i);
        String label = zone + " " + date;
        // Checks the premise of the test: each identifier lies off a UTC midnight, so the lookup
        // is exercised on identifiers inside a UTC day.
        assertNotEquals(label + ": the identifier is past a UTC midnight",
                        LocalTime.MIDNIGHT,
                        date.withZoneSameInstant(UTC).toLocalTime());

        answerDate(series.getId(), date, testuser2Identity, ACCEPTED);

        Event dateRow = agendaEventService.getExceptionalOccurrenceEvent(series.getId(), date);
        // The UTC date of the row's identifier must be the day of the change for i = 1 and the
        // next day for i = 2.
        assertEquals(label + ": the row is on the date",
                     dayWithoutMidnight.plusDays(i - 1),
                     dateRow.getOccurrence().getId().withZoneSameInstant(UTC).toLocalDate());
        assertEquals(label + ": the date's row is answered", ACCEPTED, responseOf(dateRow.getId(), testuser2Identity));
      }
      assertEquals(zone + ": the eve's row is not answered", NEEDS_ACTION, responseOf(eveRow.getId(), testuser2Identity));
      // Three rows: the eve's plus one for each of the two dates answered.
      assertEquals(zone + ": each date has a row of its own", 3, agendaEventStorage.getExceptionalOccurenceIds(series.getId()).size());
    }
  }

  /**
   * An upcoming answer given from the day of the change covers that day's row whether the row is
   * created after the answer or before it, and does not reach the eve's row.
   */
  @Test
  public void anUpcomingAnswerFromADateStartingPastMidnightCoversThatDate() throws Exception {
    for (ZoneId zone : List.of(ZoneId.of("America/Santiago"), ZoneId.of("America/Havana"))) {
      LocalDate dayWithoutMidnight = nextChangeOfOffset(zone, true);
      // The rows of the dates are created after the answer.
      Event rowAfter = allDaySeries(dayWithoutMidnight.minusDays(1), zone, testuser2Identity);
      List<ZonedDateTime> dates = occurrenceIds(rowAfter);

      // Answered from the day of the change on, before any row of exception exists.
      agendaEventAttendeeService.sendUpcomingEventResponse(rowAfter.getId(), dates.get(1), id(testuser2Identity), ACCEPTED);

      // Both rows are created only after the answer, the date's before the eve's.
      Event dateRow = agendaEventService.saveEventExceptionalOccurrence(rowAfter.getId(), dates.get(1));
      Event eveRow = agendaEventService.saveEventExceptionalOccurrence(rowAfter.getId(), dates.get(0));

      assertEquals(zone + ": the date's row created after the answer takes it",
                   ACCEPTED,
                   responseOf(dateRow.getId(), testuser2Identity));
      assertEquals(zone + ": the eve's does not", NEEDS_ACTION, responseOf(eveRow.getId(), testuser2Identity));

      // The row of the date is created before the answer.
      Event rowBefore = allDaySeries(dayWithoutMidnight.minusDays(1), zone, testuser2Identity);
      dates = occurrenceIds(rowBefore);
      dateRow = agendaEventService.saveEventExceptionalOccurrence(rowBefore.getId(), dates.get(1));
      agendaEventAttendeeService.sendUpcomingEventResponse(rowBefore.getId(), dates.get(1), id(testuser2Identity), ACCEPTED);

      assertEquals(zone + ": the date's row created before the answer takes it",
                   ACCEPTED,
                   responseOf(dateRow.getId(), testuser2Identity));
    }
  }

  /**
   * When two rows are stored for the same date, both the answer and the read of the date use the
   * one created first.
   */
  @Test
  public void aDateWithTwoRowsIsAnsweredOnTheFirstCreated() throws Exception {
    Event series = futureSeries(testuser2Identity);
    ZonedDateTime date = occurrenceIds(series).get(1);
    Event firstRow = rowStoredAt(series, date, testuser2Identity);
    Event secondRow = rowStoredAt(series, date, testuser2Identity);

    answerDate(series.getId(), date, testuser2Identity, ACCEPTED);

    assertEquals(ACCEPTED, responseOf(firstRow.getId(), testuser2Identity));
    assertEquals(NEEDS_ACTION, responseOf(secondRow.getId(), testuser2Identity));
    assertEquals(firstRow.getId(), agendaEventService.getExceptionalOccurrenceEvent(series.getId(), date).getId());
  }

  /**
   * For a series whose stored rows sit at another time of day than the series, the answer still
   * reaches the row of the same local day in the series zone.
   */
  @Test
  public void aMovedTimedSeriesAnswersTheRowOfTheDateInItsZone() throws Exception {
    // Each case: the series zone, the series time and the time its rows were stored at.
    Object[][] cases = { { UTC, LocalTime.of(23, 0), LocalTime.of(1, 0) },
                         { ZoneId.of("Asia/Tokyo"), LocalTime.of(9, 30), LocalTime.of(8, 30) } };
    for (Object[] movedSeries : cases) {
      ZoneId zone = (ZoneId) movedSeries[0];
      LocalTime rowsTime = (LocalTime) movedSeries[2];
      // Sixty days ahead at the series time, in the series zone.
      ZonedDateTime start = LocalDate.now().plusDays(60).atTime((LocalTime) movedSeries[1]).atZone(zone);
      Event event = newEventInstance(start, start.plusMinutes(30), false);
      event.setTimeZoneId(zone);
      Event series = createEvent(event, id(testuser1Identity), testuser2Identity);

      List<ZonedDateTime> dates = occurrenceIds(series);
      Event nextDateRow = rowStoredAt(series, atLocalTime(dates.get(2), zone, rowsTime), testuser2Identity);
      Event dateRow = rowStoredAt(series, atLocalTime(dates.get(1), zone, rowsTime), testuser2Identity);

      answerDate(series.getId(), dates.get(1), testuser2Identity, ACCEPTED);

      assertEquals(zone + ": the date's row is answered", ACCEPTED, responseOf(dateRow.getId(), testuser2Identity));
      assertEquals(zone + ": the next date's row is not", NEEDS_ACTION, responseOf(nextDateRow.getId(), testuser2Identity));
    }
  }

  /**
   * For series with several dates a day (hourly, or daily narrowed by hours, minutes or seconds),
   * answering the second date must not reuse the first date's row, which lies on the same day.
   */
  @Test
  public void aSeriesOfSeveralDatesADayGivesEachDateItsOwnRow() throws Exception {
    for (Event series : List.of(hourlySeries(testuser2Identity),
                                dailySeriesAt9(r -> r.setByHour(List.of("9", "14")), testuser2Identity),
                                dailySeriesAt9(r -> r.setByMinute(List.of("0", "30")), testuser2Identity),
                                dailySeriesAt9(r -> r.setBySecond(List.of("0", "30")), testuser2Identity))) {
      EventRecurrence recurrence = series.getRecurrence();
      // Label naming the frequency and the three lists, so a failure tells which rule broke.
      String rule = recurrence.getFrequency() + " " + recurrence.getByHour() + " "
          + recurrence.getByMinute() + " " + recurrence.getBySecond();

      List<ZonedDateTime> dates = occurrenceIds(series);
      // The first date of the day gets its row before the second date is answered.
      Event first = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(0));
      answerDate(series.getId(), dates.get(1), testuser2Identity, ACCEPTED);

      // Creating the second date's row after its answer must return the row the answer created,
      // which the count of two rows below confirms.
      Event second = agendaEventService.createEventExceptionalOccurrence(series.getId(), null, null, null, dates.get(1));

      List<Long> rows = agendaEventStorage.getExceptionalOccurenceIds(series.getId());
      assertEquals(rule + ": each date has its row: " + rows, 2, rows.size());
      assertNotEquals(rule, first.getId(), second.getId());
      assertEquals(rule,
                   dates.get(1).toInstant(),
                   agendaEventStorage.getEventById(second.getId()).getOccurrence().getId().toInstant());
      // The answer reached only the date answered.
      assertEquals(rule, ACCEPTED, responseOf(second.getId(), testuser2Identity));
      assertEquals(rule, NEEDS_ACTION, responseOf(first.getId(), testuser2Identity));
    }
  }

  /**
   * After the first hour gets its row and the second hour is answered, reading the second hour
   * must serve the answered row rather than the first hour's row of the same day.
   */
  @Test
  public void theReadOfADateAfterItsAnswerServesTheRowAnswered() throws Exception {
    Event series = hourlySeries(testuser2Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(0));
    answerDate(series.getId(), dates.get(1), testuser2Identity, ACCEPTED);

    Event read = agendaEventService.getEventOccurrence(series.getId(), dates.get(1), UTC, id(testuser2Identity));
    assertEquals(dates.get(1).toInstant(), read.getOccurrence().getId().toInstant());
    assertEquals(ACCEPTED, responseOf(read.getId(), testuser2Identity));
  }

  /**
   * In Tokyo, a date whose row is stored at local midnight, on the previous UTC day, already
   * counts as amended, so a guest amending it again needs the right to create and is refused,
   * while a date without a row may still be amended.
   */
  @Test
  public void aDateAlreadyAmendedAsksTheCreationRightEvenStoredOnTheUtcDayBefore() throws Exception {
    ZoneId tokyo = ZoneId.of("Asia/Tokyo");
    ZonedDateTime start = LocalDate.now().plusDays(60).atStartOfDay(tokyo);
    // All-day series, its end equal to its start, in the Tokyo zone, which guests may update.
    Event event = newEventInstance(start, start, true);
    event.setTimeZoneId(tokyo);
    event.setAllowAttendeeToUpdate(true);
    Event series = createEvent(event, id(testuser1Identity), testuser2Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);

    // The row of the second date, stored at its local midnight, which is on the previous UTC day.
    rowStoredAt(series, localMidnight(dates.get(1), tokyo), testuser2Identity);

    assertThrows(IllegalAccessException.class, () -> amendAs(testuser2Identity, series, dates.get(1), "Amended again"));
    // A date with no row of amendment may still be amended.
    Event amended = amendAs(testuser2Identity, series, dates.get(2), "Amended once");
    assertEquals("Amended once", agendaEventStorage.getEventById(amended.getId()).getSummary());
  }

  /**
   * An identifier at 23:30 UTC on the UTC day of a 10:00 Paris date is already the next day in
   * Paris, 00:30 or 01:30 local, so it names no date of the series and the guest's amendment is
   * refused; the real date is then amended once.
   */
  @Test
  public void anIdentifierOnTheNextDayOfTheSeriesZoneIsNotOneOfItsDates() throws Exception {
    ZoneId paris = ZoneId.of("Europe/Paris");
    Event series = seriesAllowingAttendeesToUpdate(paris, LocalTime.of(10, 0), testuser2Identity);
    ZonedDateTime date = occurrenceIds(series).get(2);
    ZonedDateTime nextDayInParis = date.withZoneSameInstant(UTC).withHour(23).withMinute(30);

    assertThrows(IllegalAccessException.class, () -> amendAs(testuser2Identity, series, nextDayInParis, "Next day"));

    amendAs(testuser2Identity, series, date, "The date");
    assertEquals(1, agendaEventStorage.getExceptionalOccurenceIds(series.getId()).size());
  }

  /**
   * In Kiritimati, 23:59 on the same local day as a 10:00 date is not accepted as that date: the
   * guest's amendment is refused and no row is created.
   */
  @Test
  public void anIdentifierTheListDoesNotMatchToItsDateIsNotAnAmendment() throws Exception {
    ZoneId kiritimati = ZoneId.of("Pacific/Kiritimati");
    Event series = seriesAllowingAttendeesToUpdate(kiritimati, LocalTime.of(10, 0), testuser2Identity);
    ZonedDateTime date = occurrenceIds(series).get(1);
    ZonedDateTime lateTheSameDay = atLocalTime(date, kiritimati, LocalTime.of(23, 59));

    assertThrows(IllegalAccessException.class, () -> amendAs(testuser2Identity, series, lateTheSameDay, "Late"));
    assertTrue(agendaEventStorage.getExceptionalOccurenceIds(series.getId()).isEmpty());
  }

  /**
   * An identifier at 23:30 UTC on the first date's UTC day is refused for a guest, and no row is
   * left behind.
   */
  @Test
  public void anIdentifierTheListMatchesToTwoDatesIsNotAnAmendment() throws Exception {
    Event series = seriesAllowingAttendeesToUpdate(ZoneId.of("Europe/Paris"), LocalTime.of(10, 0), testuser2Identity);
    ZonedDateTime firstDateAtNight = occurrenceIds(series).get(0).withZoneSameInstant(UTC).withHour(23).withMinute(30);

    assertThrows(IllegalAccessException.class, () -> amendAs(testuser2Identity, series, firstDateAtNight, "Two dates"));
    assertTrue(agendaEventStorage.getExceptionalOccurenceIds(series.getId()).isEmpty());
  }

  /**
   * With dates at 9 and 14 UTC each day, index 0 is day one at 9, index 1 day one at 14 and index
   * 2 day two at 9; a guest amending that date is refused and no row is created.
   */
  @Test
  public void aDateOfASeriesOfSeveralDatesADayAsksTheCreationRight() throws Exception {
    ZonedDateTime start = LocalDate.now().plusDays(60).atTime(9, 0).atZone(UTC);
    Event event = newEventInstance(start, start.plusMinutes(30), false);
    event.setTimeZoneId(UTC);
    event.setAllowAttendeeToUpdate(true);
    event.getRecurrence().setByHour(List.of("9", "14"));
    Event series = createEvent(event, id(testuser1Identity), testuser2Identity);

    // The third date is the second day at nine.
    ZonedDateTime secondDayAtNine = occurrenceIds(series).get(2);

    assertThrows(IllegalAccessException.class, () -> amendAs(testuser2Identity, series, secondDayAtNine, "Nine"));
    assertTrue(agendaEventStorage.getExceptionalOccurenceIds(series.getId()).isEmpty());
  }

  /**
   * Around a spring forward in New York, 19:30 EST on the eve is 00:30 UTC of the change day and
   * 19:30 EDT on the change day is 23:30 UTC of that same day; both dates must still get a row
   * each.
   */
  @Test
  public void theDatesSharingAUtcDayAcrossASpringForwardAreEachAmended() throws Exception {
    ZoneId newYork = ZoneId.of("America/New_York");
    LocalDate springForward = nextChangeOfOffset(newYork, true);
    // Timed series starting on the eve of the change at 19:30 local.
    Event series = amendableSeries(springForward.minusDays(1).atTime(19, 30).atZone(newYork), false);
    List<ZonedDateTime> dates = occurrenceIds(series);
    assertEquals("both dates are on one UTC day",
                 dates.get(0).withZoneSameInstant(UTC).toLocalDate(),
                 dates.get(1).withZoneSameInstant(UTC).toLocalDate());

    amendAs(testuser2Identity, series, dates.get(0), "The eve");
    amendAs(testuser2Identity, series, dates.get(1), "The day");

    assertEquals(2, agendaEventStorage.getExceptionalOccurenceIds(series.getId()).size());
  }

  /**
   * For five zones, both directions of change, five local times and one all-day series each, every
   * listed date is amended and the rows must match the dates one to one.
   */
  @Test
  public void everyDateComputedAroundAChangeOfOffsetIsAmended() throws Exception {
    // Times near midnight, inside the usual window of a change, midmorning and late evening.
    List<LocalTime> times = List.of(LocalTime.of(0, 30), LocalTime.of(2, 30), LocalTime.of(10, 30),
                                    LocalTime.of(19, 30), LocalTime.of(23, 30));
    List<ZoneId> zones = List.of(ZoneId.of("America/New_York"),
                                 ZoneId.of("Europe/Paris"),
                                 ZoneId.of("Australia/Sydney"),
                                 ZoneId.of("America/Santiago"),
                                 ZoneId.of("America/Havana"));
    for (ZoneId zone : zones) {
      for (boolean forward : List.of(true, false)) {
        // The day before the first change in that direction from sixty days on.
        LocalDate eve = nextChangeOfOffset(zone, forward).minusDays(1);
        for (LocalTime time : times) {
          Event series = amendableSeries(eve.atTime(time).atZone(zone), false);
          amendEveryDate(series, zone + " " + (forward ? "forward " : "back ") + time);
        }
        // The all-day variant starts at the eve's local start of day.
        Event series = amendableSeries(eve.atStartOfDay(zone), true);
        amendEveryDate(series, zone + " " + (forward ? "forward" : "back") + " all day");
      }
    }
  }

  /**
   * Saving one hour of an hourly series as its own event must create a new row, leaving the row of
   * the first hour of that day and its summary intact.
   */
  @Test
  public void aSaveOfOneHourOfAnHourlySeriesLeavesTheRowOfAnother() throws Exception {
    Event series = hourlySeries(testuser2Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    Event first = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(0));

    Event saved = agendaEventService.createEvent(dateForm(series, dates.get(1), "Only this hour"),
                                                 List.of(new EventAttendee(0, id(testuser2Identity), null)),
                                                 null,
                                                 null,
                                                 null,
                                                 null,
                                                 false,
                                                 id(testuser1Identity));

    assertNotEquals(first.getId(), saved.getId());
    assertEquals(2, agendaEventStorage.getExceptionalOccurenceIds(series.getId()).size());
    assertEquals(series.getSummary(), agendaEventStorage.getEventById(first.getId()).getSummary());
    assertEquals("Only this hour", agendaEventStorage.getEventById(saved.getId()).getSummary());
  }

  /**
   * A guest invited by the date's row only, not by the series, may answer the date even when the
   * row is stored on the previous UTC day in Tokyo.
   */
  @Test
  public void aDateRowOnTheUtcDayBeforeAdmitsWhoItAloneInvites() throws Exception {
    ZoneId tokyo = ZoneId.of("Asia/Tokyo");
    Event series = allDaySeries(tokyo, testuser2Identity);
    ZonedDateTime date = occurrenceIds(series).get(1);
    Event dateRow = rowStoredAt(series, localMidnight(date, tokyo), testuser3Identity);

    answerDate(series.getId(), date, testuser3Identity, ACCEPTED);

    assertEquals(ACCEPTED, responseOf(dateRow.getId(), testuser3Identity));
  }

  /**
   * In a series at 23:30 UTC, the first date's row lies 24 hours before the second date; answering
   * the second date must create its own row instead of taking that one.
   */
  @Test
  public void theRowOfTheDayBeforeIsNotTakenForTheDate() throws Exception {
    ZonedDateTime start = LocalDate.now().plusDays(60).atTime(23, 30).atZone(UTC);
    Event event = newEventInstance(start, start.plusMinutes(20), false);
    event.setTimeZoneId(UTC);
    Event series = createEvent(event, id(testuser1Identity), testuser2Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    Event dayBefore = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(0));

    answerDate(series.getId(), dates.get(1), testuser2Identity, ACCEPTED);

    List<Long> rows = agendaEventStorage.getExceptionalOccurenceIds(series.getId());
    assertEquals("each date has its row: " + rows, 2, rows.size());
    assertEquals(NEEDS_ACTION, responseOf(dayBefore.getId(), testuser2Identity));
    long dateRow = rows.stream().filter(r -> r != dayBefore.getId()).findFirst().orElseThrow();
    assertEquals(dates.get(1).toInstant(),
                 agendaEventStorage.getEventById(dateRow).getOccurrence().getId().toInstant());
  }

  /**
   * Answering a date is refused to a guest removed from that date's row and to one never invited;
   * neither refusal creates a row or an answer.
   */
  @Test
  public void anAnswerToADateIsRefusedToWhoMayNotAnswerIt() throws Exception {
    Event series = futureSeries(testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    Event occurrence = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(1));
    // testuser3 is invited to the series but no longer to this date.
    removeAttendee(occurrence.getId(), id(testuser3Identity), id(testuser1Identity));

    assertThrows(IllegalAccessException.class,
                 () -> answerDate(series.getId(), dates.get(1), testuser3Identity, ACCEPTED));
    // testuser4 is invited neither to the series nor to any of its dates.
    assertThrows(IllegalAccessException.class,
                 () -> answerDate(series.getId(), dates.get(2), testuser4Identity, ACCEPTED));

    assertEquals(List.of(occurrence.getId()), agendaEventStorage.getExceptionalOccurenceIds(series.getId()));
    // testuser3 has no row left on the date's row, and the refused answer did not add one.
    assertNull(responseOf(occurrence.getId(), testuser3Identity));
  }

  /**
   * Saving one date as its own event when the date already has a row updates that row in place:
   * same id, a single row, the new summary.
   */
  @Test
  public void aSaveOfOneDateThatGotItsRowMeanwhileUpdatesIt() throws Exception {
    Event series = futureSeries(testuser2Identity);
    ZonedDateTime date = occurrenceIds(series).get(1);
    Event materialised = agendaEventService.saveEventExceptionalOccurrence(series.getId(), date);

    Event saved = agendaEventService.createEvent(dateForm(series, date, "Only this date"),
                                                 List.of(new EventAttendee(0, id(testuser2Identity), null)),
                                                 null,
                                                 null,
                                                 null,
                                                 null,
                                                 false,
                                                 id(testuser1Identity));

    assertEquals(materialised.getId(), saved.getId());
    assertEquals(List.of(materialised.getId()), agendaEventStorage.getExceptionalOccurenceIds(series.getId()));
    assertEquals("Only this date", agendaEventStorage.getEventById(materialised.getId()).getSummary());
  }

  /**
   * A second creation of a date's row returns the existing row instead of adding one.
   */
  @Test
  public void aSecondCreationOfADateReturnsItsRow() throws Exception {
    Event series = futureSeries(testuser2Identity);
    ZonedDateTime date = occurrenceIds(series).get(1);
    Event materialised = agendaEventService.saveEventExceptionalOccurrence(series.getId(), date);

    Event created = agendaEventService.createEventExceptionalOccurrence(series.getId(), null, null, null, date);

    assertEquals(materialised.getId(), created.getId());
    assertEquals(List.of(materialised.getId()), agendaEventStorage.getExceptionalOccurenceIds(series.getId()));
  }

  /**
   * A date row copied from a full series starts with its capacity-reached date already set,
   * without a capacity signal; copied with a free seat, it carries no mark.
   */
  @Test
  public void aDateCopiedFullStartsAsHavingReachedItsCapacitySilently() throws Exception {
    Event series = futureSeries(testuser2Identity, testuser3Identity);
    answer(series.getId(), testuser2Identity, ACCEPTED);
    answer(series.getId(), testuser3Identity, ACCEPTED);
    List<ZonedDateTime> dates = occurrenceIds(series);

    // A capacity of 2 with both guests seated on the series makes the copy full.
    setCapacity(series.getId(), 2);
    BROADCASTS.clear();
    Event full = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(1));
    assertNotNull(agendaEventStorage.getEventById(full.getId()).getCapacityReachedDate());
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());

    // A date copied with a free seat starts without the mark.
    setCapacity(series.getId(), 3);
    // The capacity now exceeds the two seated guests, so this copy has a free seat.
    Event notFull = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(2));
    assertNull(agendaEventStorage.getEventById(notFull.getId()).getCapacityReachedDate());
  }

  /**
   * A date's row copies only the series rows valid at its date: a row valid from the third date on
   * is not copied to the first date.
   */
  @Test
  public void aDateCopiesOnlyTheRowsValidAtIt() throws Exception {
    Event series = futureSeries(testuser2Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    // The attendee is left a single row, valid from the third date only.
    leaveOneRowFrom(series, dates.get(2), testuser2Identity);

    Event first = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(0));

    assertTrue(agendaEventAttendeeService.getEventAttendees(first.getId()).isEmpty());
  }

  /**
   * The same holds when a date is saved with an empty attendee list: the first date gets no
   * attendee and the third date gets the row valid at it.
   */
  @Test
  public void aDateSavedWithNoAttendeeTakesOnlyTheRowsValidAtIt() throws Exception {
    Event series = futureSeries(testuser2Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    leaveOneRowFrom(series, dates.get(2), testuser2Identity);

    Event first = agendaEventService.createEvent(dateForm(series, dates.get(0), "Only the first date"),
                                                 Collections.emptyList(),
                                                 null,
                                                 null,
                                                 null,
                                                 null,
                                                 false,
                                                 id(testuser1Identity));
    Event third = agendaEventService.createEvent(dateForm(series, dates.get(2), "Only the third date"),
                                                 Collections.emptyList(),
                                                 null,
                                                 null,
                                                 null,
                                                 null,
                                                 false,
                                                 id(testuser1Identity));

    assertTrue(agendaEventAttendeeService.getEventAttendees(first.getId()).isEmpty());
    assertNotNull(rowOf(third.getId(), testuser2Identity));
  }

  /**
   * A date row built while the guest's only row was valid from a later date is deleted when the
   * series is then saved with a change.
   */
  @Test
  public void aDateRowBuiltWithoutTheRowOfALaterDateIsDroppedOnASeriesChange() throws Exception {
    Event series = futureSeries(testuser2Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    leaveOneRowFrom(series, dates.get(2), testuser2Identity);
    Event first = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(0));
    assertTrue(agendaEventAttendeeService.getEventAttendees(first.getId()).isEmpty());

    Event toSave = agendaEventService.getEventById(series.getId(), null, id(testuser1Identity));
    toSave.setSummary("Renamed series");
    agendaEventService.updateEvent(toSave,
                                   agendaEventAttendeeService.getEventAttendees(series.getId()).getEventAttendees(),
                                   agendaEventConferenceService.getEventConferences(series.getId()),
                                   agendaEventReminderService.getEventReminders(series.getId()),
                                   null,
                                   null,
                                   false,
                                   id(testuser1Identity));

    // The first date's row is gone from storage after the series update.
    assertNull(agendaEventStorage.getEventById(first.getId()));
  }

  /**
   * A reset sets every answer back to NEEDS_ACTION except those of the kept identities, clears the
   * capacity-reached date, promotes nobody and sends no response-sent signal, yet reports a saved
   * answer for each guest reset.
   */
  @Test
  public void aResetStartsEveryAnswerOverAndPromotesNobody() throws Exception {
    Event event = limitedEvent(1, testuser2Identity, testuser3Identity, testuser4Identity);
    long eventId = event.getId();
    answer(eventId, testuser2Identity, ACCEPTED);
    answer(eventId, testuser3Identity, ACCEPTED);
    answer(eventId, testuser4Identity, DECLINED);
    // testuser2's Yes took the only seat, so the pool is marked before the reset.
    assertNotNull(agendaEventStorage.getEventById(eventId).getCapacityReachedDate());
    BROADCASTS.clear();

    // Only the answer of testuser4 is kept.
    agendaEventAttendeeService.resetEventResponses(eventId, Set.of(id(testuser4Identity)));

    assertEquals(NEEDS_ACTION, responseOf(eventId, testuser2Identity));
    assertEquals(NEEDS_ACTION, responseOf(eventId, testuser3Identity));
    assertEquals(DECLINED, responseOf(eventId, testuser4Identity));
    assertNull(agendaEventStorage.getEventById(eventId).getCapacityReachedDate());
    assertTrue(broadcasts("exo.agenda.event.attendee.promoted").isEmpty());
    assertTrue(broadcasts("exo.agenda.event.responseSent").isEmpty());
    assertEquals(Set.of(id(testuser2Identity), id(testuser3Identity)),
                 Set.copyOf(identitiesOf("exo.agenda.event.responseSaved")));
  }

  /**
   * Moving an open limited event by a day resets both the seated and the waiting answer, and the
   * freed seat promotes nobody.
   */
  @Test
  public void aMovedDateStartsTheWaitingListOverAndConfirmsNobody() throws Exception {
    long eventId = openLimitedEvent(1, testuser2Identity, testuser3Identity).getId();
    answer(eventId, testuser2Identity, ACCEPTED);
    answer(eventId, testuser3Identity, ACCEPTED);
    assertEquals(WAITING, responseOf(eventId, testuser3Identity));
    BROADCASTS.clear();

    Event moved = agendaEventService.getEventById(eventId, null, id(testuser1Identity));
    moved.setStart(moved.getStart().plusDays(1));
    moved.setEnd(moved.getEnd().plusDays(1));
    saveWholeEvent(moved);

    assertEquals(NEEDS_ACTION, responseOf(eventId, testuser2Identity));
    assertEquals(NEEDS_ACTION, responseOf(eventId, testuser3Identity));
    assertTrue(broadcasts("exo.agenda.event.attendee.promoted").isEmpty());
  }

  /**
   * A whole-event save from a copy read before another transaction marked the pool keeps the
   * stored mark instead of writing back the copy's null, and the event it returns carries that
   * mark.
   */
  @Test
  public void aSaveOfTheWholeEventKeepsTheCapacityReachedMarkSetSinceItsRead() throws Exception {
    Event event = openLimitedEvent(1, testuser2Identity);
    long eventId = event.getId();
    // Evicted so the read below comes from the store, still without the mark.
    agendaEventStorage.evictEvents(List.of(eventId));
    Event toSave = agendaEventService.getEventById(eventId, null, id(testuser1Identity));
    assertNull(toSave.getCapacityReachedDate());

    // The pool is marked between this read and the save.
    markInOtherTransaction(eventId);

    toSave.setSummary("Renamed event");
    Event returned = saveWholeEvent(toSave);

    assertNotNull("the event the save returns carries the stored mark", returned.getCapacityReachedDate());
    agendaEventStorage.evictEvents(List.of(eventId));
    Event saved = agendaEventStorage.getEventById(eventId);
    assertEquals("Renamed event", saved.getSummary());
    assertNotNull(saved.getCapacityReachedDate());
  }

  /**
   * Writing the mark through storage requires an active transaction: called directly here it
   * throws TransactionRequiredException, and the store keeps no mark.
   */
  @Test
  public void aMarkWrittenOutsideATransactionIsRefused() throws Exception {
    long eventId = limitedEvent(1, testuser2Identity).getId();

    ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
    assertThrows(TransactionRequiredException.class, () -> agendaEventStorage.saveCapacityReachedDate(eventId, now));
    // Evicted so the assertion reads the stored value rather than a cached one.
    agendaEventStorage.evictEvents(List.of(eventId));
    assertNull(agendaEventStorage.getEventById(eventId).getCapacityReachedDate());
  }

  /**
   * A single-field update after the mark was cleared in another transaction must not write back
   * the mark of the copy read before the clearing.
   */
  @Test
  public void aChangeOfOneFieldKeepsTheCapacityReachedMarkClearedSinceItsRead() throws Exception {
    Event event = openLimitedEvent(5, testuser2Identity);
    long eventId = event.getId();
    saveCapacityReachedDate(eventId, ZonedDateTime.now(ZoneOffset.UTC));
    agendaEventStorage.evictEvents(List.of(eventId));
    // The copy read here carries the mark, the value that must not survive the update.
    assertNotNull(agendaEventService.getEventById(eventId, null, id(testuser1Identity)).getCapacityReachedDate());

    // The mark is cleared in another transaction after the read.
    writeMarkInOtherTransaction(eventId, null);

    agendaEventService.updateEventFields(eventId, getFields("summary", "Renamed event"), false, false, id(testuser1Identity));

    Event read = agendaEventStorage.getEventById(eventId);
    assertEquals("Renamed event", read.getSummary());
    assertNull("the event read again in the request carries the stored mark", read.getCapacityReachedDate());
    agendaEventStorage.evictEvents(List.of(eventId));
    assertNull(agendaEventStorage.getEventById(eventId).getCapacityReachedDate());
  }

  /**
   * The reverse case: a mark set in another transaction after the read must survive a single-field
   * update made from the copy read without it.
   */
  @Test
  public void aChangeOfOneFieldKeepsTheCapacityReachedMarkSetSinceItsRead() throws Exception {
    Event event = openLimitedEvent(1, testuser2Identity);
    long eventId = event.getId();
    agendaEventStorage.evictEvents(List.of(eventId));
    assertNull(agendaEventService.getEventById(eventId, null, id(testuser1Identity)).getCapacityReachedDate());

    // The pool is marked in another transaction after the read.
    markInOtherTransaction(eventId);

    agendaEventService.updateEventFields(eventId, getFields("summary", "Renamed event"), false, false, id(testuser1Identity));

    Event read = agendaEventStorage.getEventById(eventId);
    assertEquals("Renamed event", read.getSummary());
    assertNotNull("the event read again in the request carries the stored mark", read.getCapacityReachedDate());
  }

  /**
   * A request beginning with a cached copy that lacks the mark still saves the whole event keeping
   * the mark stored by another transaction, and returns it.
   */
  @Test
  public void aSaveOfTheWholeEventFromItsCachedCopyReturnsTheStoredMark() throws Exception {
    Event event = openLimitedEvent(1, testuser2Identity);
    long eventId = event.getId();
    assertNull("the cache is warm", agendaEventStorage.getEventById(eventId).getCapacityReachedDate());
    markInOtherTransaction(eventId);
    assertNull("and stale", agendaEventStorage.getEventById(eventId).getCapacityReachedDate());
    // A new request begins.
    end();
    begin();

    Event toSave = agendaEventService.getEventById(eventId, null, id(testuser1Identity));
    toSave.setSummary("Renamed event");
    Event returned = saveWholeEvent(toSave);

    assertNotNull("the event the save returns carries the stored mark", returned.getCapacityReachedDate());
    agendaEventStorage.evictEvents(List.of(eventId));
    Event saved = agendaEventStorage.getEventById(eventId);
    assertEquals("Renamed event", saved.getSummary());
    assertNotNull(saved.getCapacityReachedDate());
  }

  /**
   * A reset that keeps the seated guest's Yes still clears the capacity-reached date.
   */
  @Test
  public void aResetKeepingTheSeatedAnswerForgetsTheCapacityReached() throws Exception {
    Event event = limitedEvent(1, testuser2Identity, testuser3Identity);
    long eventId = event.getId();
    answer(eventId, testuser2Identity, ACCEPTED);
    assertNotNull(agendaEventStorage.getEventById(eventId).getCapacityReachedDate());

    agendaEventAttendeeService.resetEventResponses(eventId, Set.of(id(testuser2Identity)));

    assertEquals(ACCEPTED, responseOf(eventId, testuser2Identity));
    assertNull(agendaEventStorage.getEventById(eventId).getCapacityReachedDate());
  }

  /**
   * Shifting an open limited event by an hour resets both answers and promotes nobody.
   */
  @Test
  public void aDateChangeStartsTheWaitingListOver() throws Exception {
    Event event = openLimitedEvent(1, testuser2Identity, testuser3Identity);
    long eventId = event.getId();
    answer(eventId, testuser2Identity, ACCEPTED);
    answer(eventId, testuser3Identity, ACCEPTED);
    BROADCASTS.clear();

    Event toSave = agendaEventService.getEventById(eventId, null, id(testuser1Identity));
    toSave.setStart(toSave.getStart().plusHours(1));
    toSave.setEnd(toSave.getEnd().plusHours(1));
    agendaEventService.updateEvent(toSave,
                                   agendaEventAttendeeService.getEventAttendees(eventId).getEventAttendees(),
                                   null,
                                   null,
                                   null,
                                   null,
                                   false,
                                   id(testuser1Identity));

    assertEquals(NEEDS_ACTION, responseOf(eventId, testuser2Identity));
    assertEquals(NEEDS_ACTION, responseOf(eventId, testuser3Identity));
    assertTrue(broadcasts("exo.agenda.event.attendee.promoted").isEmpty());
  }

  /**
   * For an unlimited series and one of one seat, shifting the series resets the answers stored on
   * a date's row, keeps that row, and promotes nobody.
   */
  @Test
  public void aDateChangeOfASeriesStartsTheAnswersOfItsDatesOver() throws Exception {
    for (int capacity : List.of(0, 1)) {
      String label = "capacity " + capacity;
      Event series = openFutureSeries(capacity, testuser2Identity, testuser3Identity);
      ZonedDateTime date = occurrenceIds(series).get(1);
      answerDate(series.getId(), date, testuser2Identity, ACCEPTED);
      answerDate(series.getId(), date, testuser3Identity, ACCEPTED);
      long dateRowId = agendaEventService.getExceptionalOccurrenceEvent(series.getId(), date).getId();
      // With capacity 0 both guests are seated on the date; with 1 the second one waits.
      assertEquals(label,
                   capacity == 0 ? ACCEPTED : WAITING,
                   responseOf(dateRowId, testuser3Identity));
      assertEquals(label, NEEDS_ACTION, responseOf(series.getId(), testuser2Identity));
      assertEquals(label, NEEDS_ACTION, responseOf(series.getId(), testuser3Identity));

      BROADCASTS.clear();
      Event toSave = agendaEventService.getEventById(series.getId(), null, id(testuser1Identity));
      toSave.setStart(toSave.getStart().plusHours(1));
      toSave.setEnd(toSave.getEnd().plusHours(1));
      agendaEventService.updateEvent(toSave,
                                     agendaEventAttendeeService.getEventAttendees(series.getId()).getEventAttendees(),
                                     agendaEventConferenceService.getEventConferences(series.getId()),
                                     agendaEventReminderService.getEventReminders(series.getId()),
                                     null,
                                     null,
                                     false,
                                     id(testuser1Identity));

      assertNotNull(label + ": the date's row is kept", agendaEventStorage.getEventById(dateRowId));
      assertEquals(label, NEEDS_ACTION, responseOf(dateRowId, testuser2Identity));
      assertEquals(label, NEEDS_ACTION, responseOf(dateRowId, testuser3Identity));
      assertTrue(label, broadcasts("exo.agenda.event.attendee.promoted").isEmpty());
    }
  }

  /**
   * A save of one date matches it using the series zone as stored and locked: the zone becomes
   * Paris in another transaction while the cache still says UTC. The date is 23:30 UTC and the
   * save names 00:30 UTC the next day, two UTC days but the same next day in Paris, so the
   * existing row is found.
   */
  @Test
  public void aSaveOfOneDateMatchesItWithTheSeriesAsLocked() throws Exception {
    Event series = seriesAllowingAttendeesToUpdate(UTC, LocalTime.of(23, 30), testuser2Identity);
    ZonedDateTime date = occurrenceIds(series).get(1);
    Event dateRow = rowStoredAt(series, date, testuser2Identity);
    assertEquals("the cache is warm", UTC, agendaEventStorage.getEventById(series.getId()).getTimeZoneId());
    // The zone of the series changes in another transaction, the cached copy is stale.
    inOtherTransaction(entityManager -> entityManager.createQuery("UPDATE AgendaEvent ev SET ev.timeZoneId = :zone WHERE ev.id = :id")
                                                     .setParameter("zone", "Europe/Paris")
                                                     .setParameter("id", series.getId())
                                                     .executeUpdate());
    assertEquals("and stale", UTC, agendaEventStorage.getEventById(series.getId()).getTimeZoneId());

    Event saved = amendAs(testuser1Identity, series, date.plusHours(1), "Saved on the date");

    assertEquals(dateRow.getId(), saved.getId());
    assertEquals(1, agendaEventStorage.getExceptionalOccurenceIds(series.getId()).size());
  }

  /**
   * The saver's own Yes, added through a whole-event update, waits when the only seat is already
   * taken.
   */
  @Test
  public void theSaversOwnYesWaitsOnAFullEvent() throws Exception {
    Event event = openLimitedEvent(1, testuser2Identity);
    long eventId = event.getId();
    answer(eventId, testuser2Identity, ACCEPTED);

    List<EventAttendee> attendees = new ArrayList<>(agendaEventAttendeeService.getEventAttendees(eventId).getEventAttendees());
    attendees.add(new EventAttendee(0, eventId, id(testuser1Identity), ACCEPTED));
    Event toSave = agendaEventService.getEventById(eventId, null, id(testuser1Identity));
    toSave.setSummary("Renamed");
    agendaEventService.updateEvent(toSave, attendees, null, null, null, null, false, id(testuser1Identity));

    assertEquals(WAITING, responseOf(eventId, testuser1Identity));
  }

  /**
   * Choosing a date of a poll resets the guests' answers and sets the creator to ACCEPTED, without
   * any response-sent signal.
   */
  @Test
  public void aPollDateChoiceResetsWithoutReportingAnswersAsSent() throws Exception {
    Event poll = datePoll();
    long pollId = poll.getId();
    answer(pollId, testuser2Identity, TENTATIVE);
    EventDateOption option = agendaEventDatePollService.getEventDateOptions(pollId, UTC).get(0);

    BROADCASTS.clear();
    agendaEventService.selectEventDateOption(pollId, option.getId(), id(testuser1Identity));

    assertEquals(NEEDS_ACTION, responseOf(pollId, testuser2Identity));
    assertEquals(ACCEPTED, responseOf(pollId, testuser1Identity));
    assertEquals(List.of(), identitiesOf("exo.agenda.event.responseSent"));
  }

  /**
   * True for SQL that changes the attendee table, judged by the table name anywhere in the
   * lowercased text and by its leading verb; a select touching the table does not count.
   */
  private static boolean isAttendeeWrite(RecordedStatement statement) {
    String sql = statement.sql().toLowerCase();
    return sql.contains("exo_agenda_attendee")
        && (sql.startsWith("update") || sql.startsWith("insert") || sql.startsWith("delete"));
  }

  /** An event of `capacity` seats, already having the given guests. */
  private Event limitedEvent(int capacity, Identity... attendees) throws Exception {
    // Sixty days ahead at the top of the hour with the recurrence removed; the capacity is written
    // after creation in another transaction, so the returned object still holds the values it had
    // before that write.
    ZonedDateTime start = ZonedDateTime.now().plusDays(60).withNano(0).withSecond(0).withMinute(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setRecurrence(null);
    Event created = createEvent(event, id(testuser1Identity), attendees);
    setCapacity(created.getId(), capacity);
    return created;
  }

  /** An open event of `capacity` seats in the space calendar. */
  private Event openLimitedEvent(int capacity, Identity... attendees) throws Exception {
    // Unlike limitedEvent, the capacity is set on the event before creation, and the event is open
    // and placed in the space calendar.
    ZonedDateTime start = ZonedDateTime.now().plusDays(60).withNano(0).withSecond(0).withMinute(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setRecurrence(null);
    event.setCalendarId(spaceCalendar.getId());
    event.setOpen(true);
    event.setCapacity(capacity);
    return createEvent(event, id(testuser1Identity), attendees);
  }

  /** A series starting in sixty days. */
  private Event futureSeries(Identity... attendees) throws Exception {
    // Sixty days ahead at the top of the hour, keeping the recurrence newEventInstance gives.
    ZonedDateTime start = ZonedDateTime.now().plusDays(60).withNano(0).withSecond(0).withMinute(0);
    return createEvent(newEventInstance(start, start.plusHours(1), false), id(testuser1Identity), attendees);
  }

  /** An open series of `capacity` seats in the space calendar. */
  private Event openFutureSeries(int capacity, Identity... attendees) throws Exception {
    // As openLimitedEvent but keeping the recurrence, so the capacity applies to a series.
    ZonedDateTime start = ZonedDateTime.now().plusDays(60).withNano(0).withSecond(0).withMinute(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setCalendarId(spaceCalendar.getId());
    event.setOpen(true);
    event.setCapacity(capacity);
    return createEvent(event, id(testuser1Identity), attendees);
  }

  /** An all-day series starting in sixty days, in the given time zone. */
  private Event allDaySeries(ZoneId zone, Identity... attendees) throws Exception {
    // Sixty days from today's local date.
    return allDaySeries(LocalDate.now().plusDays(60), zone, attendees);
  }

  /** An all-day series starting on the given day, in the given time zone. */
  private Event allDaySeries(LocalDate firstDate, ZoneId zone, Identity... attendees) throws Exception {
    // Midnight of the first day in the zone, with an end equal to the start, as all-day events are
    // built here.
    ZonedDateTime start = firstDate.atStartOfDay(zone);
    Event event = newEventInstance(start, start, true);
    event.setTimeZoneId(zone);
    return createEvent(event, id(testuser1Identity), attendees);
  }

  /** An hourly series starting at nine in UTC. */
  private Event hourlySeries(Identity... attendees) throws Exception {
    // Half-hour dates at nine UTC, turned hourly by switching the frequency of the recurrence
    // newEventInstance gives.
    ZonedDateTime start = LocalDate.now().plusDays(60).atTime(9, 0).atZone(UTC);
    Event event = newEventInstance(start, start.plusMinutes(30), false);
    event.setTimeZoneId(UTC);
    event.getRecurrence().setFrequency(HOURLY);
    return createEvent(event, id(testuser1Identity), attendees);
  }

  /** A series at nine in UTC, narrowed afterwards by the given terms of rule. */
  private Event dailySeriesAt9(Consumer<EventRecurrence> byRule, Identity... attendees) throws Exception {
    // The rule terms are applied before creation, e.g. hours 9 and 14 give two dates a day.
    ZonedDateTime start = LocalDate.now().plusDays(60).atTime(9, 0).atZone(UTC);
    Event event = newEventInstance(start, start.plusMinutes(30), false);
    event.setTimeZoneId(UTC);
    byRule.accept(event.getRecurrence());
    return createEvent(event, id(testuser1Identity), attendees);
  }

  /** The day of the occurrence in the zone at the given time, as a UTC moment. */
  private static ZonedDateTime atLocalTime(ZonedDateTime occurrenceId, ZoneId zone, LocalTime time) {
    // E.g. an occurrence at 09:00 UTC is 18:00 in Tokyo; with 08:30 it becomes 08:30 Tokyo on that
    // day, returned as 23:30 UTC of the day before.
    return occurrenceId.withZoneSameInstant(zone).with(time).withZoneSameInstant(UTC);
  }

  /** A row of exception of the series stored at the given occurrence identifier, inviting the given attendees. */
  private Event rowStoredAt(Event series, ZonedDateTime storedOccurrenceId, Identity... attendees) throws Exception {
    // Copies the stored series, clears its id so createEvent inserts a new event, links it to the
    // series and gives it the chosen identifier; the attendees are then saved through the service
    // as NEEDS_ACTION.
    Event row = agendaEventStorage.getEventById(series.getId());
    row.setId(0l);
    row.setParentId(series.getId());
    row.setRecurrence(null);
    row.setOccurrence(new EventOccurrence(storedOccurrenceId, true, false));
    Event storedRow = agendaEventStorage.createEvent(row);
    agendaEventAttendeeService.saveEventAttendees(storedRow,
                                                  Arrays.stream(attendees)
                                                        .map(attendee -> new EventAttendee(0,
                                                                                           storedRow.getId(),
                                                                                           id(attendee),
                                                                                           NEEDS_ACTION))
                                                        .toList(),
                                                  0,
                                                  false,
                                                  false,
                                                  null);
    return storedRow;
  }

  /** Midnight of the date's day in the zone, as a UTC moment. */
  private static ZonedDateTime localMidnight(ZonedDateTime allDayOccurrenceId, ZoneId zone) {
    // E.g. in Tokyo a date's day becomes 00:00 local, which is 15:00 UTC on the previous day.
    return allDayOccurrenceId.toLocalDate().atStartOfDay(zone).withZoneSameInstant(UTC);
  }

  /** A form of a single date of the series. */
  private Event dateForm(Event series, ZonedDateTime date, String summary) {
    // Built from the series: id 0 and the series as parent make a single date of it, its start
    // moved to the zone of the series start and its end one hour later whatever the series' own
    // length.
    Event form = agendaEventService.getEventById(series.getId());
    ZonedDateTime start = date.withZoneSameInstant(form.getStart().getZone());

    form.setId(0);
    form.setParentId(series.getId());
    form.setRecurrence(null);
    form.setOccurrence(new EventOccurrence(date));
    form.setStart(start);
    form.setEnd(start.plusHours(1));
    form.setSummary(summary);
    return form;
  }

  /** The local day of the first change of offset in the zone from sixty days on, forward for a gap. */
  private static LocalDate nextChangeOfOffset(ZoneId zone, boolean forward) {
    // Walks the transitions from sixty days on until one whose kind matches: a gap is a spring
    // forward, an overlap a fall back. getDateTimeBefore is the local time just before the change,
    // so its date is the local day of the change.
    ZoneOffsetTransition transition = zone.getRules().nextTransition(Instant.now().plus(Duration.ofDays(60)));
    while (transition.isGap() != forward) {
      transition = zone.getRules().nextTransition(transition.getInstant());
    }
    return transition.getDateTimeBefore().toLocalDate();
  }

  /** A series in the zone of its start whose guest `testuser2` may amend its dates. */
  private Event amendableSeries(ZonedDateTime start, boolean allDay) throws Exception {
    // Timed series last an hour; all-day ones end at their start.
    Event event = newEventInstance(start, allDay ? start : start.plusHours(1), allDay);
    event.setTimeZoneId(start.getZone());
    event.setAllowAttendeeToUpdate(true);
    return createEvent(event, id(testuser1Identity), testuser2Identity);
  }

  /** A series at `time` in its `zone`, whose guests may amend its dates. */
  private Event seriesAllowingAttendeesToUpdate(ZoneId zone, LocalTime time, Identity... attendees) throws Exception {
    ZonedDateTime start = LocalDate.now().plusDays(60).atTime(time).atZone(zone);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setTimeZoneId(zone);
    event.setAllowAttendeeToUpdate(true);
    return createEvent(event, id(testuser1Identity), attendees);
  }

  /** Amends every date of the series, then verifies that each one received its row. */
  private void amendEveryDate(Event series, String label) throws Exception {
    // A refusal of any date is rethrown as an assertion error naming it. Then the days of the
    // stored rows, sorted, must equal the days of the dates in listed order, so each date has
    // exactly one row and no row is extra.
    List<ZonedDateTime> dates = occurrenceIds(series);
    for (ZonedDateTime date : dates) {
      try {
        amendAs(testuser2Identity, series, date, label);
      } catch (IllegalAccessException e) {
        throw new AssertionError(label + ": the date " + date + " is refused", e);
      }
    }
    List<LocalDate> rowDates = agendaEventStorage.getExceptionalOccurenceIds(series.getId()).stream()
                                                  .map(rowId -> dateNamed(series, agendaEventStorage.getEventById(rowId).getOccurrence().getId()))
                                                  .sorted().toList();
    assertEquals(label,
                 dates.stream().map(date -> dateNamed(series, date)).toList(),
                 rowDates);
  }

  /** The day of the occurrence, in UTC for an all-day series and in the series zone otherwise. */
  private static LocalDate dateNamed(Event series, ZonedDateTime occurrenceId) {
    // All-day identifiers are compared by their UTC day, timed ones by their day in the series
    // zone.
    ZoneId zone = series.isAllDay() ? UTC : series.getTimeZoneId();
    return occurrenceId.withZoneSameInstant(zone).toLocalDate();
  }

  /** Saves the date as an exception of the series, in the name of the given identity. */
  private Event amendAs(Identity identity, Event series, ZonedDateTime date, String summary) throws Exception {
    // The identity is both the only attendee and the author, so the service's rights checks apply
    // to that identity; a refusal comes out as IllegalAccessException.
    return agendaEventService.createEvent(dateForm(series, date, summary),
                                          List.of(new EventAttendee(0, id(identity), null)),
                                          null,
                                          null,
                                          null,
                                          null,
                                          false,
                                          id(identity));
  }

  /** Leaves the attendee a single row of the series, the one valid from the given date. */
  private void leaveOneRowFrom(Event series, ZonedDateTime date, Identity identity) throws Exception {
    // The upcoming answer leaves the guest rows before and from the date; deleting every row
    // without a fromOccurrenceId keeps only the latter, which the assertion checks.
    agendaEventAttendeeService.sendUpcomingEventResponse(series.getId(), date, id(identity), ACCEPTED);
    agendaEventAttendeeService.getEventAttendees(series.getId()).getEventAttendees()
                              .forEach(attendee -> {
                                if (attendee.getFromOccurrenceId() == null) {
                                  attendeeStorage.removeEventAttendee(attendee.getId());
                                }
                              });
    assertEquals("the attendee has one row, from a later date",
                 1,
                 agendaEventAttendeeService.getEventAttendees(series.getId()).size());
  }

  /** A poll of two dates, inviting testuser1 and testuser2. */
  private Event datePoll() throws Exception {
    // A daily recurrence of interval 1 with two date options a day apart; both guests start at
    // NEEDS_ACTION.
    Event event = new Event();
    event.setCalendarId(spaceCalendar.getId());
    EventRecurrence recurrence = new EventRecurrence();
    recurrence.setFrequency(EventRecurrenceFrequency.DAILY);
    recurrence.setInterval(1);
    event.setRecurrence(recurrence);
    ZonedDateTime start = getDate();
    List<EventDateOption> dateOptions = Arrays.asList(new EventDateOption(0, 0, start, start, false, false, null),
                                                      new EventDateOption(0, 0, start.plusDays(1), start.plusDays(1), true, true, null));
    return agendaEventService.createEvent(event,
                                          Arrays.asList(new EventAttendee(0, id(testuser1Identity), NEEDS_ACTION),
                                                        new EventAttendee(0, id(testuser2Identity), NEEDS_ACTION)),
                                          Collections.emptyList(),
                                          Collections.emptyList(),
                                          dateOptions,
                                          null,
                                          true,
                                          id(testuser1Identity));
  }

  /** The occurrence identifiers of the series from the day before its start to five days after it. */
  private List<ZonedDateTime> occurrenceIds(Event series) {
    // Reads the series again so start and zone are the stored ones; the period runs from a day
    // before the start to five days after, read in the series zone, and only the identifiers are
    // kept.
    Event stored = agendaEventService.getEventById(series.getId());
    ZonedDateTime start = stored.getStart();
    return agendaEventService.getEventOccurrencesInPeriod(stored,
                                                         start.minusDays(1),
                                                         start.plusDays(5),
                                                         stored.getTimeZoneId(),
                                                         0)
                            .stream()
                            .map(occurrence -> occurrence.getOccurrence().getId())
                            .collect(Collectors.toList());
  }

  /**
   * A JPQL update in a separate, committed transaction, then an eviction so the next read goes to
   * the store.
   */
  private void setCapacity(long eventId, int capacity) {
    inOtherTransaction(entityManager -> entityManager.createQuery("UPDATE AgendaEvent ev SET ev.capacity = :capacity WHERE ev.id = :id")
                                                     .setParameter("capacity", capacity)
                                                     .setParameter("id", eventId)
                                                     .executeUpdate());
    agendaEventStorage.evictEvents(List.of(eventId));
  }

  private void answer(long eventId, Identity identity, EventAttendeeResponse response) throws Exception {
    // The short form answers the event itself, with no date.
    agendaEventAttendeeService.sendEventResponse(eventId, id(identity), response);
  }

  private EventResponseOutcome answerDate(long seriesId, ZonedDateTime date, Identity identity, EventAttendeeResponse response)
                                                                                                                                  throws Exception {
    // Answers one date of a series and returns the outcome, so callers can check the decided
    // answer and any waiting date.
    return agendaEventAttendeeService.sendEventResponse(seriesId, date, id(identity), response, true);
  }

  /** Removes the attendee by saving the remaining attendees of the event. */
  private void removeAttendee(long eventId, long identityId, long modifierId) {
    // The filter drops every row with that identity id, so a guest with several rows loses all of
    // them.
    Event event = agendaEventService.getEventById(eventId);
    List<EventAttendee> remainingAttendees = agendaEventAttendeeService.getEventAttendees(eventId)
                                                                       .getEventAttendees()
                                                                       .stream()
                                                                       .filter(attendee -> attendee.getIdentityId() != identityId)
                                                                       .collect(Collectors.toList());
    agendaEventAttendeeService.saveEventAttendees(event,
                                                  remainingAttendees,
                                                  modifierId,
                                                  false,
                                                  false,
                                                  new AgendaEventModification(eventId, event.getCalendarId(), modifierId));
  }

  /** Replaces the rows of an attendee by one answer until the date and another from it, both answered two hours ago. */
  private void splitAtDate(long eventId, Identity identity, ZonedDateTime date, EventAttendeeResponse untilDate, EventAttendeeResponse fromDate) {
    // Removes every row of the identity, then writes two through storage, bypassing the seat
    // rules: one valid until the date and one from it, both dated two hours ago so they precede
    // any answer the test gives afterwards.
    ZonedDateTime responseDate = ZonedDateTime.now(ZoneOffset.UTC).minusHours(2);
    agendaEventAttendeeService.getEventAttendees(eventId)
                              .getEventAttendees(id(identity))
                              .forEach(row -> attendeeStorage.removeEventAttendee(row.getId()));
    attendeeStorage.saveEventAttendee(new EventAttendee(0, eventId, id(identity), null, date, untilDate, responseDate), eventId);
    attendeeStorage.saveEventAttendee(new EventAttendee(0, eventId, id(identity), date, null, fromDate, responseDate), eventId);
  }

  /** The row of the attendee read first. */
  private EventAttendee rowOf(long eventId, Identity identity) {
    // Returns null when the guest has no row, which responseOf turns into a null response.
    return agendaEventAttendeeService.getEventAttendees(eventId).getEventAttendee(id(identity), null);
  }

  private EventAttendeeResponse responseOf(long eventId, Identity identity) {
    EventAttendee row = rowOf(eventId, identity);
    return row == null ? null : row.getResponse();
  }

  /** The signals recorded under a name. */
  private static List<Broadcast> broadcasts(String name) {
    // Streaming a synchronized list needs its lock held for the whole traversal, as the wrapper
    // only guards single calls; listeners may add while a test reads.
    synchronized (BROADCASTS) {
      return BROADCASTS.stream().filter(broadcast -> broadcast.name().equals(name)).toList();
    }
  }

  /** The single signal recorded under a name, asserted to be the only one. */
  private static Broadcast only(String name) {
    List<Broadcast> broadcasts = broadcasts(name);
    // Fails with the list of signals found, so a duplicate or a missing signal is visible in the
    // message.
    assertEquals(name + " is broadcast once: " + broadcasts, 1, broadcasts.size());
    return broadcasts.get(0);
  }

  private static List<Long> identitiesOf(String name) {
    // Every signal under the name must carry an EventAttendee as data, as the response signals do
    // here; otherwise the cast throws.
    return broadcasts(name).stream().map(broadcast -> ((EventAttendee) broadcast.data()).getIdentityId()).toList();
  }

  /**
   * Returns the statements run by the action; the stop in finally also ends the recording when the
   * action throws, so no later statement is recorded.
   */
  private List<RecordedStatement> record(Action action) throws Exception {
    RecordingStatementInspector.start();
    try {
      action.run();
      return RecordingStatementInspector.stop();
    } finally {
      RecordingStatementInspector.stop();
    }
  }

  /** Marks the pool as having reached its capacity from another transaction. */
  private void markInOtherTransaction(long eventId) {
    // Stamps the current time as the mark.
    writeMarkInOtherTransaction(eventId, new Date());
  }

  /** Writes the capacity-reached mark from another transaction, null clearing it. */
  private void writeMarkInOtherTransaction(long eventId, Date capacityReachedDate) {
    // A JPQL update bypassing the cache, committed in its own transaction; no eviction follows, so
    // callers evict when they need the stored value.
    inOtherTransaction(entityManager -> entityManager.createQuery("UPDATE AgendaEvent ev SET ev.capacityReachedDate = :date WHERE ev.id = :id")
                                                     .setParameter("date", capacityReachedDate)
                                                     .setParameter("id", eventId)
                                                     .executeUpdate());
  }

  /** Saves the whole event with its stored attendees, conferences and reminders, returning what the save returns. */
  private Event saveWholeEvent(Event event) throws Exception {
    long eventId = event.getId();
    return agendaEventService.updateEvent(event,
                                          agendaEventAttendeeService.getEventAttendees(eventId).getEventAttendees(),
                                          agendaEventConferenceService.getEventConferences(eventId),
                                          agendaEventReminderService.getEventReminders(eventId),
                                          null,
                                          null,
                                          false,
                                          id(testuser1Identity));
  }

  /** Runs a write in a transaction of its own, committed apart from the current one. */
  private void inOtherTransaction(Consumer<EntityManager> write) {
    // A fresh entity manager from the factory has its own transaction, committed before returning,
    // so the services meet the change as already committed by someone else; the manager is closed
    // in every case.
    EntityManager other = entityManagerService.getEntityManagerFactory().createEntityManager();
    try {
      other.getTransaction().begin();
      write.accept(other);
      other.getTransaction().commit();
    } finally {
      other.close();
    }
  }

  private static long id(Identity identity) {
    // Identity ids are numeric strings here; parseLong throws on anything else.
    return Long.parseLong(identity.getId());
  }

  /** A signal received by a listener, with its source and its data. */
  private record Broadcast(String name, Object source, Object data) {}

  /**
   * Like Runnable but allowed to throw checked exceptions, so record can wrap service calls
   * declaring throws Exception.
   */
  @FunctionalInterface
  private interface Action {
    void run() throws Exception;
  }
}
