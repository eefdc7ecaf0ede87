package org.welvelix.agenda.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.welvelix.agenda.constant.AgendaEventModificationType;
import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.constant.EventRecurrenceFrequency;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.exception.AgendaException;
import org.welvelix.agenda.model.AgendaEventModification;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventDateOption;
import org.welvelix.agenda.model.EventRecurrence;
import org.welvelix.agenda.service.RecordingStatementInspector.RecordedStatement;
import org.welvelix.agenda.util.DecideContext;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.services.cache.CacheService;
import org.welvelix.services.listener.Listener;
import org.welvelix.social.core.identity.model.Identity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests the steps reacting to the attendees' answers: the event of a step is locked first, before any other read, the attendees'
 * answers are written under that lock, every side effect is published after the commit, and the steps are used correctly
 */
public class AgendaDecideStepTest extends BaseAgendaEventTest {

  @FunctionalInterface
  private interface Action {
    void run() throws Exception;
  }

  /**
   * Holds the current probe observing the published `updated` notifications: the listener is registered only once, and each test
   * installs its own probe.
   */
  private static final AtomicReference<Consumer<AgendaEventModification>> UPDATE_PROBE = new AtomicReference<>();

  /**
   * The flag is static because each test runs on a new instance while the listener service keeps
   * its listeners. Registering the listener again would call the probe twice per update, and the
   * single-entry assertion on what the listener saw would then fail.
   */
  private static boolean probeRegistered = false;

  private EntityManagerService entityManagerService;

  @Before
  public void registerProbe() {
    entityManagerService = container.getComponentInstanceOfType(EntityManagerService.class);
    if (!probeRegistered) {
      listenerService.addListener("exo.agenda.event.updated", new Listener<AgendaEventModification, Object>() {
        @Override
        public void onEvent(org.welvelix.services.listener.Event<AgendaEventModification, Object> event) {
          // The probe is looked up at each notification, so the one listener always reports to the
          // probe of the running test. A null probe means no test is observing, and the
          // notification is ignored.
          Consumer<AgendaEventModification> probe = UPDATE_PROBE.get();
          if (probe != null) {
            probe.accept(event.getSource());
          }
        }
      });
      probeRegistered = true;
    }
  }

  @After
  public void clearProbe() {
    // A test failing while a statement is recorded would otherwise leak its recording to the following ones.
    UPDATE_PROBE.set(null);
    RecordingStatementInspector.stop();
  }

  /**
   * The event is read through the cache before the step: the entity fetched there isn't locked. The step still has to lock the row
   * before any other read of its transaction.
   */
  @Test
  public void anAnswerLocksTheEventAsTheFirstReadOfItsTransaction() throws Exception {
    Event series = futureSeries(testuser1Identity, testuser2Identity);
    // The answer is accepted first, so the declined answer below changes an existing one.
    agendaEventAttendeeService.sendEventResponse(series.getId(), id(testuser2Identity), EventAttendeeResponse.ACCEPTED);

    // Caches the unlocked entity before the step
    agendaEventStorage.getEventById(series.getId());

    List<RecordedStatement> statements =
                                       record(() -> agendaEventAttendeeService.sendEventResponse(series.getId(),
                                                                                                 id(testuser2Identity),
                                                                                                 EventAttendeeResponse.DECLINED));
    assertTheLockIsTheFirstReadOfTheTransaction(statements);
    assertEquals(EventAttendeeResponse.DECLINED, responseOf(series.getId(), testuser2Identity));
  }

  /**
   * An upcoming answer locks the series' row before any other read of its transaction.
   */
  @Test
  public void anUpcomingAnswerLocksTheSeriesAsTheFirstReadOfItsTransaction() throws Exception {
    Event series = futureSeries(testuser1Identity, testuser2Identity);
    // Caches the unlocked entity before the step
    agendaEventStorage.getEventById(series.getId());

    List<RecordedStatement> statements =
                                       record(() -> agendaEventAttendeeService.sendUpcomingEventResponse(series.getId(),
                                                                                                         series.getStart()
                                                                                                               .plusDays(1),
                                                                                                         id(testuser2Identity),
                                                                                                         EventAttendeeResponse.ACCEPTED));
    assertTheLockIsTheFirstReadOfTheTransaction(statements);
  }

  /**
   * An answer to one date only locks the series' row first too.
   */
  @Test
  public void anAnswerToOneDateLocksTheSeriesAsTheFirstReadOfItsTransaction() throws Exception {
    Event series = futureSeries(testuser1Identity, testuser2Identity);
    // Caches the unlocked entity before the step.
    agendaEventStorage.getEventById(series.getId());

    List<RecordedStatement> statements = record(() -> agendaEventAttendeeService.sendEventResponse(series.getId(),
                                                                                                   series.getStart().plusDays(1),
                                                                                                   id(testuser2Identity),
                                                                                                   EventAttendeeResponse.ACCEPTED,
                                                                                                   true));
    assertTheLockIsTheFirstReadOfTheTransaction(statements);
  }

  /**
   * Saving the attendee list locks the event before any other read of its transaction.
   */
  @Test
  public void anAttendeeListLocksTheEventAsTheFirstReadOfItsTransaction() throws Exception {
    Event series = futureSeries(testuser1Identity, testuser2Identity);
    List<EventAttendee> attendees = new ArrayList<>(agendaEventAttendeeService.getEventAttendees(series.getId()).getEventAttendees());
    // A new attendee with id 0 is added to the existing list; it is expected to be saved with its
    // needs-action answer.
    attendees.add(new EventAttendee(0L, series.getId(), id(testuser3Identity), EventAttendeeResponse.NEEDS_ACTION));

    List<RecordedStatement> statements = record(() -> agendaEventAttendeeService.saveEventAttendees(series,
                                                                                                    attendees,
                                                                                                    id(testuser1Identity),
                                                                                                    false,
                                                                                                    false,
                                                                                                    null));
    assertTheLockIsTheFirstReadOfTheTransaction(statements);
    assertEquals(EventAttendeeResponse.NEEDS_ACTION, responseOf(series.getId(), testuser3Identity));
  }

  /**
   * Moving dates to another series locks both series before any other read, and reads the dates of a series in one query.
   */
  @Test
  public void aMoveLocksBothSeriesFirstAndReadsTheDatesInOneQuery() throws Exception {
    Event first = futureSeries(testuser1Identity, testuser2Identity);
    Event second = futureSeries(testuser1Identity, testuser2Identity);
    // Three dates of the first series, one per day, so the move has several dates to read.
    for (int day = 0; day < 3; day++) {
      agendaEventService.saveEventExceptionalOccurrence(first.getId(), first.getStart().plusDays(day));
    }

    List<RecordedStatement> statements =
                                       record(() -> agendaEventService.moveExceptionalOccurrences(first.getId(),
                                                                                                  second.getId(),
                                                                                                  first.getStart().plusDays(1),
                                                                                                  id(testuser1Identity)));

    // The transaction's statements, in order: both series are locked before any other read.
    List<RecordedStatement> inTransaction =
                                          statements.stream().filter(RecordedStatement::inTransaction).toList();
    // More than two statements means both locks plus at least the read of the dates. The first two
    // statements of the transaction must both be locking reads of an event.
    assertTrue("both series are not locked before any other read of the transaction: " + statements,
               inTransaction.size() > 2 && inTransaction.get(0).isLockingReadOfAnEvent()
                   && inTransaction.get(1).isLockingReadOfAnEvent());
    // Exactly two locking reads across all the statements, so neither series is locked again later
    // in the step.
    assertEquals("both series are not locked: " + statements,
                 2,
                 statements.stream().filter(RecordedStatement::isLockingReadOfAnEvent).count());
    // All the dates of a series are read in one query
    assertTrue("the dates of a series were not read in one query: " + statements,
               statements.stream().anyMatch(AgendaDecideStepTest::isDatesOfASeriesRead));
  }

  /**
   * Choosing a poll date broadcasts `updated` only once the choice is committed, outside of the step's transaction and context.
   */
  @Test
  public void aPollDateChoiceIsBroadcastOnceCommitted() throws Exception {
    Event poll = datePoll();
    EventDateOption dateOption = agendaEventDatePollService.getEventDateOptions(poll.getId(), ZoneOffset.UTC).get(0);
    agendaEventStorage.getEventById(poll.getId());

    // The probe re-reads the event through the service, to check the state the listener sees.
    List<String> seenByTheListener = new ArrayList<>();
    UPDATE_PROBE.set(modification -> {
      // Updates of other events also reach the listener; only the poll's are recorded.
      if (modification.getEventId() == poll.getId()) {
        EntityManager entityManager = entityManagerService.getEntityManager();
        // When no entity manager is bound to the thread, the transaction counts as inactive, so
        // the probe never throws inside the listener.
        seenByTheListener.add("transaction=" + (entityManager != null && entityManager.getTransaction().isActive())
            + " context=" + (DecideContext.current() != null)
            + " status=" + agendaEventService.getEventById(poll.getId()).getStatus());
      }
    });
    List<RecordedStatement> statements =
                                       record(() -> agendaEventService.selectEventDateOption(poll.getId(),
                                                                                             dateOption.getId(),
                                                                                             id(testuser1Identity)));

    assertTheLockIsTheFirstReadOfTheTransaction(statements);
    // The listener ran after the commit: no transaction or context was active, and it read the committed status.
    assertEquals(List.of("transaction=false context=false status=CONFIRMED"), seenByTheListener);
    assertEquals(EventStatus.CONFIRMED, agendaEventStorage.getEventById(poll.getId()).getStatus());
  }

  /**
   * Switching an event to a date poll starts its answers over, and these answers are written under the lock taken by the step that
   * switches it.
   */
  @Test
  public void aSwitchToADatePollStartsTheAnswersOverInTheStepThatSwitchesIt() throws Exception {
    // An open event with a single seat
    ZonedDateTime start = ZonedDateTime.now().plusDays(60).withNano(0).withSecond(0).withMinute(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setRecurrence(null);
    event.setCalendarId(spaceCalendar.getId());
    event.setOpen(true);
    // With a single seat, the first acceptance is confirmed and the later ones are put on waiting.
    event.setCapacity(1);
    long eventId = createEvent(event, id(testuser1Identity), testuser1Identity, testuser2Identity, testuser3Identity).getId();

    // The first one takes the only seat and stays confirmed, the other two wait for it.
    agendaEventAttendeeService.sendEventResponse(eventId, id(testuser1Identity), EventAttendeeResponse.ACCEPTED);
    agendaEventAttendeeService.sendEventResponse(eventId, id(testuser2Identity), EventAttendeeResponse.ACCEPTED);
    agendaEventAttendeeService.sendEventResponse(eventId, id(testuser3Identity), EventAttendeeResponse.ACCEPTED);
    assertEquals(EventAttendeeResponse.WAITING, responseOf(eventId, testuser2Identity));
    assertEquals(EventAttendeeResponse.WAITING, responseOf(eventId, testuser3Identity));

    // Switching the status to tentative is the switch to a date poll that starts the answers over.
    List<RecordedStatement> statements =
                                       record(() -> agendaEventService.updateEventFields(eventId,
                                                                                         Collections.singletonMap("status",
                                                                                                                  List.of("TENTATIVE")),
                                                                                         false,
                                                                                         false,
                                                                                         false,
                                                                                         id(testuser1Identity)));

    assertTheAnswersAreWrittenUnderTheFirstLock(statements);
    assertEquals(EventStatus.TENTATIVE, agendaEventStorage.getEventById(eventId).getStatus());
    // The confirmed answer becomes tentative, the ones waiting for a seat are started over.
    assertEquals(EventAttendeeResponse.TENTATIVE, responseOf(eventId, testuser1Identity));
    assertEquals(EventAttendeeResponse.NEEDS_ACTION, responseOf(eventId, testuser2Identity));
    assertEquals(EventAttendeeResponse.NEEDS_ACTION, responseOf(eventId, testuser3Identity));
  }

  /**
   * A step refuses to run inside a transaction it did not begin.
   */
  @Test
  public void aStepCalledInsideATransactionItDidNotBeginIsRefused() throws Exception {
    Event series = futureSeries(testuser1Identity, testuser2Identity);
    EntityTransaction transaction = entityManagerService.getEntityManager().getTransaction();
    // The transaction is begun by the test, so the step finds an active transaction it did not
    // begin.
    transaction.begin();
    try {
      assertThrows(IllegalStateException.class,
                   () -> agendaEventAttendeeService.sendEventResponse(series.getId(),
                                                                      id(testuser2Identity),
                                                                      EventAttendeeResponse.ACCEPTED));
      // No context is left open by the refused step.
      assertNull(DecideContext.current());
    } finally {
      // The transaction was not the step's: it has to be closed by the caller, not by the step.
      transaction.rollback();
    }
    // The answer was not saved
    assertEquals(EventAttendeeResponse.NEEDS_ACTION, responseOf(series.getId(), testuser2Identity));
  }

  /**
   * A step whose transaction was marked for rollback fails, without publishing its side effects.
   */
  @Test
  public void aStepWhoseTransactionIsMarkedForRollbackFails() throws Exception {
    Event series = futureSeries(testuser1Identity, testuser2Identity);
    // The decide step is driven directly, so its body can mark the transaction for rollback.
    DecideSteps decideSteps = new DecideSteps(agendaEventStorage);
    List<String> published = new ArrayList<>();

    IllegalStateException failure =
                                  assertThrows(IllegalStateException.class,
                                               () -> decideSteps.decide(DecideSteps.targetOf(series), () -> {
                                                 // The effect is queued before the rollback is
                                                 // requested, so the test shows that queued effects
                                                 // of a rolled back step are dropped rather than
                                                 // published.
                                                 DecideContext.queue(() -> published.add("side effect"));
                                                 entityManagerService.getEntityManager().getTransaction().setRollbackOnly();
                                                 return null;
                                               }));
    assertTrue(failure.getMessage(), failure.getMessage().contains("marked its transaction for rollback"));
    // The side effects of a rolled back step are not published
    assertTrue("a side effect of a rolled back step was published", published.isEmpty());
    assertNull(DecideContext.current());
  }

  /**
   * A step failing after a write leaves nothing written and no context open.
   */
  @Test
  public void aStepFailingAfterAWriteLeavesNothingWritten() throws Exception {
    Event series = futureSeries(testuser1Identity, testuser2Identity);

    // The null element of the list makes the step fail
    assertThrows(NullPointerException.class,
                 () -> agendaEventService.createEventExceptionalOccurrence(series.getId(),
                                                                           null,
                                                                           null,
                                                                           Collections.singletonList(null),
                                                                           series.getStart().plusDays(1)));
    assertNull(DecideContext.current());
    // No exceptional occurrence remains, so the write made before the failure was rolled back.
    assertTrue("the date's row was committed by a step that failed",
               agendaEventStorage.getExceptionalOccurenceIds(series.getId()).isEmpty());
  }

  /**
   * A date moved to another series after it was cached is resolved again under the lock.
   */
  @Test
  public void aDateMovedToAnotherSeriesIsResolvedAgain() throws Exception {
    Event first = futureSeries(testuser1Identity, testuser2Identity);
    Event second = futureSeries(testuser1Identity, testuser2Identity);
    Event date = agendaEventService.saveEventExceptionalOccurrence(first.getId(), first.getStart().plusDays(1));
    // The cache's lookup, pinning the entity with the source as its parent.
    assertEquals(first.getId(), agendaEventStorage.getEventById(date.getId()).getParentId());

    // The concurrent move, rehoming the row to the destination in the database.
    inOtherTransaction(entityManager -> entityManager.createNativeQuery("UPDATE EXO_AGENDA_EVENT SET PARENT_EVENT_ID = ?1 WHERE EVENT_ID = ?2")
                                                     .setParameter(1, second.getId())
                                                     .setParameter(2, date.getId())
                                                     .executeUpdate());

    // Two locking reads are expected. The first lock finds the date under the destination while
    // the cache still says the source, so the answer is resolved and locked once more.
    List<RecordedStatement> statements = record(() -> agendaEventAttendeeService.sendEventResponse(date.getId(),
                                                                                                   id(testuser2Identity),
                                                                                                   EventAttendeeResponse.DECLINED));
    // The cache entry held the date with the source's parent, so it was read again.
    assertEquals("the answer was not resolved again once: " + statements,
                 2,
                 statements.stream().filter(RecordedStatement::isLockingReadOfAnEvent).count());
    assertEquals(EventAttendeeResponse.DECLINED, responseOf(date.getId(), testuser2Identity));
  }

  /**
   * An event left in the cache after its row is gone is reported as not found, and its stale entry is evicted.
   */
  @Test
  public void anEventWhoseRowIsGoneIsReportedAsNotFound() throws Exception {
    Event event = newEventInstance(ZonedDateTime.now().plusDays(60).withNano(0),
                                   ZonedDateTime.now().plusDays(60).withNano(0).plusHours(1),
                                   false);
    event.setCalendarId(spaceCalendar.getId());
    event.setRecurrence(null);
    event.setOpen(true);
    Event openEvent = createEvent(event, id(testuser1Identity), testuser1Identity);
    assertTrue(Boolean.TRUE.equals(openEvent.getOpen()));

    // A cache entry for a row that isn't in the database
    Event ghost = openEvent.clone();
    // The offset gives an id expected to have no row in the test database. The clone is then put
    // straight into the cache, bypassing the storage.
    ghost.setId(openEvent.getId() + 1000000L);
    container.getComponentInstanceOfType(CacheService.class).getCacheInstance("agenda.event").put(ghost.getId(), ghost);
    assertNotNull(agendaEventStorage.getEventById(ghost.getId()));

    List<RecordedStatement> statements = new ArrayList<>();
    // The recording is started inside the lambda and collected in its finally block, because
    // record() returns nothing when the action throws. The statements of the failed step are still
    // kept for the assertion below.
    assertThrows(ObjectNotFoundException.class, () -> {
      RecordingStatementInspector.start();
      try {
        agendaEventAttendeeService.sendEventResponse(ghost.getId(), id(testuser2Identity), EventAttendeeResponse.ACCEPTED);
      } finally {
        statements.addAll(RecordingStatementInspector.stop());
      }
    });

    // Exactly one locking read is expected: the step reports the missing row and evicts the stale
    // entry instead of resolving the event again and locking the gone row a second time.
    assertEquals("the failed step did not evict the stale entry: the gone row was locked again: " + statements,
                 1,
                 statements.stream().filter(RecordedStatement::isLockingReadOfAnEvent).count());
    // The stale entry is evicted
    assertNull(agendaEventStorage.getEventById(ghost.getId()));
    assertNull(DecideContext.current());
  }

  /**
   * Moving dates under a series whose row is gone fails and leaves the dates in place.
   */
  @Test
  public void aMoveUnderASeriesWhoseRowIsGoneIsReportedAsNotFound() throws Exception {
    Event first = futureSeries(testuser1Identity, testuser2Identity);
    Event second = futureSeries(testuser1Identity, testuser2Identity);

    Event date = agendaEventService.saveEventExceptionalOccurrence(first.getId(), first.getStart().plusDays(1));

    // A cached destination whose row isn't in the database
    Event ghost = second.clone();
    ghost.setId(second.getId() + 1000000L);
    // Only the cache knows this destination; the database has no row for it.
    container.getComponentInstanceOfType(CacheService.class).getCacheInstance("agenda.event").put(ghost.getId(), ghost);

    assertThrows(AgendaException.class,
                 () -> agendaEventService.moveExceptionalOccurrences(first.getId(),
                                                                     ghost.getId(),
                                                                     first.getStart(),
                                                                     id(testuser1Identity)));
    // The failed move leaves the date under its source series.
    assertEquals(first.getId(), agendaEventStorage.getEventById(date.getId()).getParentId());
  }

  /**
   * A move is checked again under the lock: a destination that became an occurrence of another series since it was cached is refused.
   */
  @Test
  public void aMoveIsCheckedAgainUnderTheLock() throws Exception {
    Event first = futureSeries(testuser1Identity, testuser2Identity);
    Event second = futureSeries(testuser1Identity, testuser2Identity);
    Event third = futureSeries(testuser1Identity, testuser2Identity);
    Event date = agendaEventService.saveEventExceptionalOccurrence(first.getId(), first.getStart().plusDays(1));

    // Caches the destination as a series
    agendaEventStorage.getEventById(second.getId());

    // A concurrent write making the destination an occurrence of another series
    inOtherTransaction(entityManager -> entityManager.createNativeQuery("UPDATE EXO_AGENDA_EVENT SET PARENT_EVENT_ID = ?1 WHERE EVENT_ID = ?2")
                                                     .setParameter(1, third.getId())
                                                     .setParameter(2, second.getId())
                                                     .executeUpdate());

    assertThrows(IllegalArgumentException.class,
                 () -> agendaEventService.moveExceptionalOccurrences(first.getId(),
                                                                     second.getId(),
                                                                     first.getStart(),
                                                                     id(testuser1Identity)));
    // The refused move leaves the date under its source series.
    assertEquals(first.getId(), agendaEventStorage.getEventById(date.getId()).getParentId());
  }

  /**
   * A poll date choice is checked again under the event's lock: a poll confirmed concurrently since it was read is refused.
   */
  @Test
  public void aPollDateChoiceIsCheckedAgainUnderTheLock() throws Exception {
    Event poll = datePoll();
    EventDateOption dateOption = agendaEventDatePollService.getEventDateOptions(poll.getId(), ZoneOffset.UTC).get(0);
    // Caches the poll before the concurrent write
    agendaEventStorage.getEventById(poll.getId());

    // A concurrent write confirming the poll
    inOtherTransaction(entityManager -> entityManager.createQuery("UPDATE AgendaEvent ev SET ev.status = :status WHERE ev.id = :eventId")
                                                     .setParameter("status", EventStatus.CONFIRMED)
                                                     .setParameter("eventId", poll.getId())
                                                     .executeUpdate());

    assertThrows(IllegalStateException.class,
                 () -> agendaEventService.selectEventDateOption(poll.getId(), dateOption.getId(), id(testuser1Identity)));
    // The refused choice selects none of the options.
    assertFalse(agendaEventDatePollService.getEventDateOptions(poll.getId(), ZoneOffset.UTC)
                                          .stream()
                                          .anyMatch(EventDateOption::isSelected));
  }

  /**
   * Invitations sent during a decide step are queued in its context instead of being published at once.
   */
  @Test
  public void anInvitationSentDuringADecideStepIsQueued() throws Exception {
    Event series = futureSeries(testuser1Identity, testuser2Identity);
    List<EventAttendee> attendees = agendaEventAttendeeService.getEventAttendees(series.getId()).getEventAttendees();
    AgendaEventModification modification = new AgendaEventModification(series.getId(),
                                                                       series.getCalendarId(),
                                                                       id(testuser1Identity),
                                                                       Collections.singleton(AgendaEventModificationType.ADDED));

    // The context is opened by hand, so the invitation is queued instead of published. It is
    // closed in finally so no context leaks into the following tests.
    DecideContext context = DecideContext.open();
    try {
      agendaEventAttendeeService.sendInvitations(series, attendees, modification);
      // The invitation is counted once among the queued effects.
      assertEquals(1, context.getEffectCount());
    } finally {
      context.close();
    }
  }

  /**
   * Asserts that the first statement run in a transaction is a locking read of an event row.
   */
  private static void assertTheLockIsTheFirstReadOfTheTransaction(List<RecordedStatement> statements) {
    // Statements run outside a transaction, such as cached reads before the step begins, are
    // skipped. Only the first statement inside the transaction counts.
    RecordedStatement first = statements.stream()
                                        .filter(RecordedStatement::inTransaction)
                                        .findFirst()
                                        .orElseThrow(() -> new AssertionError("no statement ran in a transaction: " + statements));
    assertTrue("the first statement of the transaction is not a locking read of an event row: " + statements,
               first.isLockingReadOfAnEvent());
  }

  /**
   * Asserts that the first write of an answer follows the first lock on an event, and comes before any second one.
   */
  private static void assertTheAnswersAreWrittenUnderTheFirstLock(List<RecordedStatement> statements) {
    int firstLock = indexOf(statements, RecordedStatement::isLockingReadOfAnEvent, 0);
    // The second lock is searched only after the first one. A value of -1 means a single lock, and
    // then any answer write after the first lock is accepted. For example, a lock at 0, a write at
    // 3 and a lock at 5 pass, while a write at 6 fails.
    int secondLock = indexOf(statements, RecordedStatement::isLockingReadOfAnEvent, firstLock + 1);
    int firstAnswerWrite = indexOf(statements, AgendaDecideStepTest::isAnswerWrite, 0);
    assertTrue("no locking read of an event: " + statements, firstLock >= 0);
    assertTrue("no answer written: " + statements, firstAnswerWrite >= 0);
    // The write must fall strictly between the first lock and the second one, if there is a second
    // one.
    assertTrue("the answers are not written under the first lock: " + statements,
               firstAnswerWrite > firstLock && (secondLock < 0 || firstAnswerWrite < secondLock));
  }

  private static int indexOf(List<RecordedStatement> statements, Predicate<RecordedStatement> matching, int from) {
    // A negative start index is treated as 0.
    for (int i = Math.max(from, 0); i < statements.size(); i++) {
      if (matching.test(statements.get(i))) {
        return i;
      }
    }
    return -1;
  }

  private static boolean isAnswerWrite(RecordedStatement statement) {
    // The SQL is lowercased so the table and keyword matches do not depend on the case of the
    // generated statement.
    String sql = statement.sql().toLowerCase();
    // Only writes made in the transaction count, and only inserts, updates or deletes on the
    // attendee table.
    return statement.inTransaction() && sql.contains("exo_agenda_attendee")
        && (sql.startsWith("update") || sql.startsWith("insert") || sql.startsWith("delete"));
  }

  private static boolean isDatesOfASeriesRead(RecordedStatement statement) {
    String sql = statement.sql().toLowerCase();
    // A recurrence query filtered on a non-null occurrence id is the single read of all the dates
    // of a series.
    return statement.inTransaction() && sql.contains("exo_agenda_recurrence")
        && sql.contains("occurrence_id is not null");
  }

  private Event futureSeries(Identity... attendees) throws Exception {
    // Sixty days ahead and on the hour, so the series always starts in the future at a whole hour.
    ZonedDateTime start = ZonedDateTime.now().plusDays(60).withNano(0).withSecond(0).withMinute(0);
    return createEvent(newEventInstance(start, start.plusHours(1), false), id(testuser1Identity), attendees);
  }

  private Event datePoll() throws Exception {
    Event event = new Event();
    event.setCalendarId(spaceCalendar.getId());
    // A daily recurrence with interval 1, and two date options a day apart; the tests choose the
    // first option.
    EventRecurrence recurrence = new EventRecurrence();
    recurrence.setFrequency(EventRecurrenceFrequency.DAILY);
    recurrence.setInterval(1);
    event.setRecurrence(recurrence);
    ZonedDateTime start = getDate();
    List<EventDateOption> dateOptions = Arrays.asList(new EventDateOption(0,
                                                                          0,
                                                                          start,
                                                                          start,
                                                                          false,
                                                                          false,
                                                                          null),
                                                      new EventDateOption(0,
                                                                          0,
                                                                          start.plusDays(1),
                                                                          start.plusDays(1),
                                                                          true,
                                                                          true,
                                                                          null));
    // Both attendees start with a needs-action answer.
    return agendaEventService.createEvent(event,
                                          Arrays.asList(new EventAttendee(0L,
                                                                          id(testuser1Identity),
                                                                          EventAttendeeResponse.NEEDS_ACTION),
                                                        new EventAttendee(0L,
                                                                          id(testuser2Identity),
                                                                          EventAttendeeResponse.NEEDS_ACTION)),
                                          Collections.emptyList(),
                                          Collections.emptyList(),
                                          dateOptions,
                                          null,
                                          true,
                                          id(testuser1Identity));
  }

  /**
   * Returns null when the identity is not an attendee of the event.
   */
  private EventAttendeeResponse responseOf(long eventId, Identity identity) {
    return agendaEventAttendeeService.getEventAttendees(eventId)
                                     .getEventAttendees()
                                     .stream()
                                     .filter(attendee -> attendee.getIdentityId() == id(identity))
                                     .map(EventAttendee::getResponse)
                                     .findFirst()
                                     .orElse(null);
  }

  /**
   * Stopping in finally ends the recording even when the action throws; the exception then
   * propagates and nothing is returned. On success the list is taken by the first stop, and the
   * stop in finally runs again afterwards.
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

  /**
   * Writes from a separate entity manager and transaction, like a concurrent author would.
   */
  private void inOtherTransaction(Consumer<EntityManager> write) {
    // A new entity manager from the factory, not the thread's one, so its commit is independent of
    // the test's context. Its write bypasses the agenda cache, which keeps the stale cached
    // entity.
    EntityManager other = entityManagerService.getEntityManagerFactory().createEntityManager();
    try {
      other.getTransaction().begin();
      write.accept(other);
      other.getTransaction().commit();
    } finally {
      // The entity manager is closed even if the write or the commit throws.
      other.close();
    }
  }

  private static long id(Identity identity) {
    // The identity id must be a numeric string; otherwise parseLong throws NumberFormatException.
    return Long.parseLong(identity.getId());
  }

}
