/*
 * Checks how the seat limit of an open space event is written, refused and carried to the dates of
 * a series, and what each write does to waiting answers, to the reached mark and to what is
 * published. Each test builds events through helpers that call the agenda services as testuser1.
 * It then writes answers either through the attendee service, which applies the limit and
 * promotes, or straight through the attendee storage, which does neither, and reads the stored
 * state back. Three listener names are recorded for the whole class into one shared static list,
 * and tests clear it just before the action under test so that broadcasts from their own setup are
 * not counted. Refusals are matched by their message code, and a refusal below the yes answers
 * also by the day it names.
 */
package org.welvelix.agenda.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.welvelix.agenda.constant.AgendaEventModificationType;
import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.constant.EventRecurrenceFrequency;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.exception.CapacityBelowAcceptedException;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeePromotion;
import org.welvelix.agenda.model.EventOccurrence;
import org.welvelix.agenda.model.EventResponseOutcome;
import org.welvelix.agenda.model.RemoteEvent;
import org.welvelix.agenda.storage.AgendaEventAttendeeStorage;
import org.welvelix.agenda.util.Utils;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;
import org.welvelix.social.core.identity.model.Identity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * Relies on inherited services, storages, the listener service, the test identities, the space
 * calendar and the personal calendar, and on createEvent, newEventInstance, getFields,
 * restartTransaction and eventUpdateReference. testuser1 acts as organizer and saver throughout;
 * the other identities are invited attendees whose answer order decides who holds the seats.
 */
public class AgendaEventCapacityWriteTest extends BaseAgendaEventTest {

  /**
   * Field key handed to getFields by the patch helpers. The value always travels as text, which is
   * how the non-numeric "two" reaches the same refusal code as a negative number.
   */
  private static final String CAPACITY = "capacity";

  /**
   * Only these three listener names are recorded; an assertion on any other broadcast would find
   * nothing in BROADCASTS.
   */
  private static final List<String> WATCHED = List.of("exo.agenda.event.attendee.promoted",
                                                      "exo.agenda.event.capacity.reached",
                                                      "exo.agenda.event.updated");

  /**
   * Static so that the listeners registered by the first test instance, which add to this list,
   * keep feeding the same list in every later test. broadcasts() holds the list's own lock while
   * streaming it, as iteration over a synchronized list requires.
   */
  private static final List<Broadcast> BROADCASTS = Collections.synchronizedList(new ArrayList<>());

  /**
   * JUnit builds a fresh instance for each test, so this flag must be static to survive between
   * them; if a second set of listeners were added to the same listener service, every broadcast
   * would be recorded twice and each size check would fail.
   */
  private static boolean listenersRegistered;

  @Before
  public void registerListeners() {
    if (!listenersRegistered) {
      // Registered once for the whole class, then only the recordings are cleared between tests.
      for (String eventName : WATCHED) {
        // Each anonymous listener closes over its own eventName, so a recording is labelled with
        // the name it was registered under rather than with anything read from the event.
        listenerService.addListener(eventName, new Listener<Object, Object>() {
          @Override
          public void onEvent(Event<Object, Object> event) {
            // Source and data are kept as plain objects. Tests compare source with an event id and
            // data with an occurrence id for reached broadcasts, and cast data to
            // EventAttendeePromotion for promoted ones.
            BROADCASTS.add(new Broadcast(eventName, event.getSource(), event.getData()));
          }
        });
      }
      // Set only after all three names are registered, so a failure part-way would register again
      // on the next test.
      listenersRegistered = true;
    }
    // Cleared on every run, the first one included, so each test begins with an empty list.
    BROADCASTS.clear();
  }

  @After
  public void clearRecordings() {
    BROADCASTS.clear();
    // Stops the statement recorder in case a test left it running; record() also stops it in its
    // own finally block.
    RecordingStatementInspector.stop();
  }

  // Write contract

  @Test
  public void aLimitIsStoredOnAnOpenEventOfASpaceOnly() throws Exception { // NOSONAR
    // An open event of a space may hold a waiting list.
    org.welvelix.agenda.model.Event event = openEvent(3);
    // openEvent builds the event in the space calendar with the open flag set and no rule, then
    // creates it as testuser1, so the limit of 3 is kept as given.
    assertEquals(3, capacityOf(event.getId()));

    // A locked event of a space never does.
    org.welvelix.agenda.model.Event locked = spaceEvent(3);
    locked.setOpen(false);
    // The same limit asked at creation on a locked event is not refused but stored as none.
    // capacityOf turns a null limit into 0, so this passes whether null or 0 is stored; a later
    // patch of the limit on such an event is refused instead, as
    // aLimitAskedOnAnEventThatMayHoldNoneIsRefused shows.
    assertEquals(0, capacityOf(createEvent(locked, id(testuser1Identity)).getId()));

    // A personal calendar has no waiting list, whatever the open flag says.
    org.welvelix.agenda.model.Event personal = spaceEvent(3);
    personal.setCalendarId(calendar.getId());
    // Only the calendar changes and the open flag is still set, so the personal calendar alone
    // makes the creation drop the limit.
    assertEquals(0, capacityOf(createEvent(personal, id(testuser1Identity)).getId()));

    // Nor does a date poll.
    org.welvelix.agenda.model.Event datePoll = spaceEvent(3);
    datePoll.setStatus(EventStatus.TENTATIVE);
    // A tentative status makes the event a date poll; its limit of 3 is dropped at creation.
    assertEquals(0, capacityOf(createEvent(datePoll, id(testuser1Identity)).getId()));
  }

  @Test
  public void aNegativeLimitIsRefusedOnEveryWritePath() throws Exception { // NOSONAR
    // The creation path checks the sign before storing anything.
    org.welvelix.agenda.model.Event negative = spaceEvent(-1);
    // Only the message code is compared, through assertCode.
    assertCode("agenda.capacity.invalid", assertThrows(IllegalArgumentException.class,
                                                       () -> createEvent(negative, id(testuser1Identity))));

    long eventId = openEvent(2).getId();
    // The field path reads the value as text: -1 and the non-numeric "two" surface as the same
    // code rather than as a parsing error.
    assertCode("agenda.capacity.invalid",
               assertThrows(IllegalArgumentException.class, () -> patch(eventId, CAPACITY, "-1")));
    assertCode("agenda.capacity.invalid",
               assertThrows(IllegalArgumentException.class, () -> patch(eventId, CAPACITY, "two")));

    org.welvelix.agenda.model.Event toSave = agendaEventService.getEventById(eventId);
    toSave.setCapacity(-1);
    // The full-save path: the limit is set on a loaded copy and passed to updateEvent with the
    // current attendees, conferences and reminders.
    assertCode("agenda.capacity.invalid", assertThrows(IllegalArgumentException.class, () -> save(toSave, false)));

    // None of the three refused writes changed the stored limit, which still reads 2.
    assertEquals(2, capacityOf(eventId));
  }

  @Test
  public void aLimitBelowTheYesAnswersIsRefusedBeforeAnyWrite() throws Exception { // NOSONAR
    // Limit 3 and two invited attendees who both accept: two yes answers, one free seat.
    long eventId = openEvent(3, testuser2Identity, testuser3Identity).getId();
    answer(eventId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(eventId, testuser3Identity, EventAttendeeResponse.ACCEPTED);

    // A responder who chose to come cannot be sent away: a limit below the yes answers is refused.
    assertBlocks(null, () -> patch(eventId, CAPACITY, "1"));

    // The refused update of the full save is rolled back entirely, the title among it.
    org.welvelix.agenda.model.Event toSave = agendaEventService.getEventById(eventId);
    // The limit and a new title travel in one full save; the limit of 1 is below the two yes
    // answers.
    toSave.setCapacity(1);
    toSave.setSummary("refused");
    // The refused save throws the same refusal as the patch, with a null day because a single
    // event has no date to name.
    assertBlocks(null, () -> save(toSave, false));
    org.welvelix.agenda.model.Event stored = agendaEventService.getEventById(eventId);
    // Both the limit and the title read back as before the refused save, the title being the one
    // the event was created with.
    assertEquals(3, capacityOf(eventId));
    assertEquals("eventSummary", stored.getSummary());

    // A limit of 2 still holds the 2 yes answers, and goes through.
    patch(eventId, CAPACITY, "2");
    // A limit equal to the yes answers is accepted: with 2 yes and 2 seats nobody is sent away, so
    // only limits strictly below the yes count are refused.
    assertEquals(2, capacityOf(eventId));
  }

  @Test
  public void oneSaveThatLowersTheLimitAndRemovesAnAttendeeStoresBothAndPublishesOnce() throws Exception { // NOSONAR
    // Two yes answers under a limit of 3.
    long eventId = openEvent(3, testuser2Identity, testuser3Identity).getId();
    answer(eventId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(eventId, testuser3Identity, EventAttendeeResponse.ACCEPTED);

    org.welvelix.agenda.model.Event toSave = agendaEventService.getEventById(eventId);
    // On its own, a limit of 1 against two yes answers would be refused; combined with the removal
    // below, the check counts only the yes answers that remain after the save, here one.
    toSave.setCapacity(1);
    // The limit and the removal of an attendee travel in one save.
    List<EventAttendee> withoutTestuser3 = agendaEventAttendeeService.getEventAttendees(eventId)
                                                                     .getEventAttendees()
                                                                     .stream()
                                                                     .filter(attendee -> attendee.getIdentityId() != id(testuser3Identity))
                                                                     .collect(Collectors.toList());
    // Cleared just before the save, so the count below sees only what this save publishes and not
    // the broadcasts of the two answers above.
    BROADCASTS.clear();
    // updateEvent takes the event, the full attendee list to keep, conferences, reminders, two
    // nulls, two flags and the saver. Leaving testuser3 out of the list is what removes that row;
    // the second null is the remote-event slot that aFullSaveFailingMidwayWritesNothing fills, and
    // the second flag is the close confirmation, as the save helper names it.
    agendaEventService.updateEvent(toSave,
                                   withoutTestuser3,
                                   agendaEventConferenceService.getEventConferences(eventId),
                                   agendaEventReminderService.getEventReminders(eventId),
                                   null,
                                   null,
                                   false,
                                   false,
                                   id(testuser1Identity));

    // The lowered limit is stored.
    assertEquals(1, capacityOf(eventId));
    // testuser3's row is gone from the event.
    assertNull(rowOf(eventId, testuser3Identity));
    // testuser2 keeps the one seat left.
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(eventId, testuser2Identity));
    // The update is published once.
    assertEquals(1, broadcasts("exo.agenda.event.updated").size());
  }

  @Test
  public void aRaisedLimitConfirmsTheWaitingListInTheOrderItAsked() throws Exception { // NOSONAR
    // Limit 1 with three attendees answering yes in turn: testuser2 takes the seat, and testuser3
    // then testuser4 wait in the order they answered.
    long eventId = openEvent(1, testuser2Identity, testuser3Identity, testuser4Identity).getId();
    answer(eventId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(eventId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    answer(eventId, testuser4Identity, EventAttendeeResponse.ACCEPTED);
    assertEquals(EventAttendeeResponse.WAITING, responseOf(eventId, testuser3Identity));
    assertEquals(EventAttendeeResponse.WAITING, responseOf(eventId, testuser4Identity));
    // Cleared so the promotion check below counts only what the raised limit causes.
    BROADCASTS.clear();

    // From 1 to 2 the event gains one seat, which goes to the earliest waiting answer.
    patch(eventId, CAPACITY, "2");

    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(eventId, testuser3Identity));
    assertEquals(EventAttendeeResponse.WAITING, responseOf(eventId, testuser4Identity));
    // Exactly one promoted broadcast, for testuser3; testuser4 is not promoted.
    assertEquals(List.of(id(testuser3Identity)), promotedIdentities());

    // A limit of 0 means no limit, so every remaining waiting answer, here testuser4's, is
    // confirmed.
    patch(eventId, CAPACITY, "0");
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(eventId, testuser4Identity));
  }

  @Test
  public void aFullSaveRaisingTheLimitConfirmsTheWaitingListBeforeTheSaversOwnYes() throws Exception { // NOSONAR
    // Limit 1: testuser2 holds the seat and testuser3 waits.
    long eventId = openEvent(1, testuser2Identity, testuser3Identity).getId();
    answer(eventId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(eventId, testuser3Identity, EventAttendeeResponse.ACCEPTED);

    org.welvelix.agenda.model.Event toSave = agendaEventService.getEventById(eventId);
    toSave.setCapacity(2);
    List<EventAttendee> attendees = new ArrayList<>(agendaEventAttendeeService.getEventAttendees(eventId).getEventAttendees());
    // The saver adds their own yes as a new row, id 0, in the same save that raises the limit to
    // 2.
    attendees.add(new EventAttendee(0L, eventId, id(testuser1Identity), EventAttendeeResponse.ACCEPTED));
    // The seat the save adds is given to testuser3, who already waited, before the saver's new yes
    // is counted; the saver then finds the event full again.
    agendaEventService.updateEvent(toSave,
                                   attendees,
                                   agendaEventConferenceService.getEventConferences(eventId),
                                   agendaEventReminderService.getEventReminders(eventId),
                                   null,
                                   null,
                                   false,
                                   false,
                                   id(testuser1Identity));

    // The 2 seats hold those already waiting, not this saver.
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(eventId, testuser3Identity));
    // The saver's yes is kept, but as a waiting answer rather than refused.
    assertEquals(EventAttendeeResponse.WAITING, responseOf(eventId, testuser1Identity));
  }

  // The reached mark written with the limit

  @Test
  public void aLimitWrittenNeverReportsItselfReached() throws Exception {
    // Limit 1: testuser2's yes fills the event, so the reached mark is set.
    long eventId = openEvent(1, testuser2Identity).getId();
    answer(eventId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    assertNotNull(agendaEventService.getEventById(eventId).getCapacityReachedDate());
    // Cleared so only the writes below can produce a reached broadcast.
    BROADCASTS.clear();

    // One seat taken of 2 leaves a seat free, and the mark is cleared.
    patch(eventId, CAPACITY, "2");
    assertNull(agendaEventService.getEventById(eventId).getCapacityReachedDate());

    // Lowered back to the yes it holds, the event is marked reached without a report.
    patch(eventId, CAPACITY, "1");
    assertNotNull(agendaEventService.getEventById(eventId).getCapacityReachedDate());
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());

    // The same yes sent again finds the event already marked and reports nothing, though this is
    // the answer that holds the last seat.
    answer(eventId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
  }

  @Test
  public void aLimitRaisedToTheSeatsItsWaitingListTakesIsMarkedSilently() throws Exception {
    // Limit 1: testuser2 accepted, testuser3 waiting.
    long eventId = openEvent(1, testuser2Identity, testuser3Identity).getId();
    answer(eventId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(eventId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertEquals(EventAttendeeResponse.WAITING, responseOf(eventId, testuser3Identity));
    BROADCASTS.clear();

    // The seat gained goes to the waiting answer: full again, the event is marked without a report.
    patch(eventId, CAPACITY, "2");

    // testuser3 takes the seat gained.
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(eventId, testuser3Identity));
    // Two yes for two seats: full, and marked by the write itself.
    assertNotNull(agendaEventService.getEventById(eventId).getCapacityReachedDate());
    // The mark written with the limit is not reported.
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
    // A repeated yes from testuser2 finds the event marked and reports nothing.
    answer(eventId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());

    // With a seat free again, the yes that fills it is reported.
    patch(eventId, CAPACITY, "3");
    // Two yes for three seats leaves one free, so the mark is cleared.
    assertNull(agendaEventService.getEventById(eventId).getCapacityReachedDate());
    // testuser1's yes takes the third seat; this single answer fills the event, so it is the one
    // reported, with the event id as source.
    answer(eventId, testuser1Identity, EventAttendeeResponse.ACCEPTED);
    assertEquals(1, broadcasts("exo.agenda.event.capacity.reached").size());
    assertEquals(eventId, broadcasts("exo.agenda.event.capacity.reached").get(0).source());
  }

  @Test
  public void aSeriesLimitRaisedToTheSeatsItsWaitingListTakesIsMarkedSilently() throws Exception {
    // A series of three dates sixty days ahead at 09:00 UTC with limit 1; answers to the series
    // apply to every date.
    org.welvelix.agenda.model.Event series = openSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    // The occurrence ids of the dates, used both as the data of reached broadcasts and to address
    // single dates.
    List<ZonedDateTime> dates = occurrenceIds(series);
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertEquals(EventAttendeeResponse.WAITING, responseOf(seriesId, testuser3Identity));
    BROADCASTS.clear();

    // patchAll writes the limit to the series and to the dates that follow it.
    patchAll(seriesId, CAPACITY, "2");

    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(seriesId, testuser3Identity));
    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());

    patchAll(seriesId, CAPACITY, "3");
    assertNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    answer(seriesId, testuser1Identity, EventAttendeeResponse.ACCEPTED);
    assertEquals(1, broadcasts("exo.agenda.event.capacity.reached").size());
    assertEquals(seriesId, broadcasts("exo.agenda.event.capacity.reached").get(0).source());
    // The reached broadcast carries the first date, dates.get(0), as its data, with the series id
    // as its source.
    assertEquals(dates.get(0), broadcasts("exo.agenda.event.capacity.reached").get(0).data());
  }

  @Test
  public void aSeriesLimitIsMarkedWhenADateItCarriesIsFull() throws Exception {
    // Limit 3 with two attendees whose yes answers cover different ranges of dates.
    org.welvelix.agenda.model.Event series = openSeries(3, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    // One yes until the second date, the other from it.
    setAnswer(seriesId, testuser2Identity, null, dates.get(1), EventAttendeeResponse.ACCEPTED);
    // testuser3's range starts where testuser2's stops; a null bound leaves the range open on that
    // side.
    setAnswer(seriesId, testuser3Identity, dates.get(1), null, EventAttendeeResponse.ACCEPTED);
    BROADCASTS.clear();

    // Under 2 seats nothing is marked, which means no date is counted with both yes answers: the
    // two ranges share no date.
    patchAll(seriesId, CAPACITY, "2");
    assertNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());

    // With 1 seat every date holds one yes and is full, so the series is marked; as a limit write
    // it is not reported.
    patchAll(seriesId, CAPACITY, "1");
    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
  }

  @Test
  public void aSeriesLimitLoweredToTheYesHeldOnADateItStoresIsMarkedSilently() throws Exception {
    // answerDate answers one date of the series; the row found for that date afterwards is created
    // by these answers.
    org.welvelix.agenda.model.Event series = openSeries(3, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    answerDate(seriesId, dates.get(1), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answerDate(seriesId, dates.get(1), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // The stored row of the second date, whose limit follows the series.
    long dateId = agendaEventService.getExceptionalOccurrenceEvent(seriesId, dates.get(1)).getId();
    BROADCASTS.clear();

    // The new limit of 2 reaches the stored date, which holds exactly 2 yes: it is full, so both
    // the date and the series are marked, silently.
    patchAll(seriesId, CAPACITY, "2");

    assertEquals(2, capacityOf(dateId));
    assertNotNull(agendaEventService.getEventById(dateId).getCapacityReachedDate());
    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
    // Answers repeated on the whole series find the series already marked and report nothing.
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
  }

  @Test
  public void aSeriesLimitRaisedToTheSeatsAStoredDatesWaitingListTakesIsMarkedSilently() throws Exception {
    // Limit 1; the second date is stored as a row of its own before anyone answers.
    org.welvelix.agenda.model.Event series = openSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    long dateId = agendaEventService.saveEventExceptionalOccurrence(seriesId, dates.get(1)).getId();
    // Written through storage, these answers bypass the service, so neither mark is set, as the
    // two assertions below check: one yes and one waiting answer on the stored date.
    setAnswer(dateId, testuser2Identity, null, null, EventAttendeeResponse.ACCEPTED);
    setAnswer(dateId, testuser3Identity, null, null, EventAttendeeResponse.WAITING);
    assertNull(agendaEventService.getEventById(dateId).getCapacityReachedDate());
    assertNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    BROADCASTS.clear();

    // Raising the series to 2 reaches the stored date: testuser3 is promoted there, the date fills
    // at 2 of 2, and both marks are written without a report.
    patchAll(seriesId, CAPACITY, "2");

    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(dateId, testuser3Identity));
    assertNotNull(agendaEventService.getEventById(dateId).getCapacityReachedDate());
    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
  }

  @Test
  public void aSeriesLimitLoweredByAFullSaveToTheYesHeldOnADateItStoresIsMarkedSilently() throws Exception {
    // Same setup as the patchAll case, but here the lowered limit travels in a full save of the
    // series.
    org.welvelix.agenda.model.Event series = openSeries(3, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    answerDate(seriesId, dates.get(1), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answerDate(seriesId, dates.get(1), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    long dateId = agendaEventService.getExceptionalOccurrenceEvent(seriesId, dates.get(1)).getId();
    BROADCASTS.clear();

    org.welvelix.agenda.model.Event toSave = agendaEventService.getEventById(seriesId);
    toSave.setCapacity(2);
    // A full save of the series, not a field update marked for all dates, still carries the limit
    // of 2 to the stored date.
    save(toSave, false);

    assertEquals(2, capacityOf(dateId));
    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
  }

  @Test
  public void aStoredDateGivenALimitOfItsOwnKeepsTheSeriesMark() throws Exception {
    // Limit 1: testuser2's yes on the second date fills it, which marks the series.
    org.welvelix.agenda.model.Event series = openSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    answerDate(seriesId, dates.get(1), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    long dateId = agendaEventService.getExceptionalOccurrenceEvent(seriesId, dates.get(1)).getId();
    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    BROADCASTS.clear();

    // The stored date gets a limit of its own, 3; its one yes leaves two seats free.
    patch(dateId, CAPACITY, "3");

    // The date's own mark clears while the series mark, set when that date was full, stays.
    assertNull(agendaEventService.getEventById(dateId).getCapacityReachedDate());
    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    // testuser3's yes to the whole series finds the series still marked and reports nothing.
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
  }

  @Test
  public void aStoredDateJoiningTheDatesTheSeriesReportsWithASeatFreeLeavesTheSeriesMarkAlone() throws Exception {
    // Limit 2; the second date is stored and given its own limit of 5 before anyone answers.
    org.welvelix.agenda.model.Event series = openSeries(2, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    long dateId = agendaEventService.saveEventExceptionalOccurrence(seriesId, dates.get(1)).getId();
    patch(dateId, CAPACITY, "5");
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // Two yes answers fill the first and third dates but not the second, at 2 of 5; the series
    // reports once.
    assertEquals(1, broadcasts("exo.agenda.event.capacity.reached").size());
    // The decline frees a seat on every date; the series mark is still found after the patch
    // below.
    answer(seriesId, testuser3Identity, EventAttendeeResponse.DECLINED);
    BROADCASTS.clear();

    // The date drops to 2 seats while holding only testuser2's yes, so it too has a seat free and
    // is not marked; the series mark is left as it was.
    patch(dateId, CAPACITY, "2");

    assertNull(agendaEventService.getEventById(dateId).getCapacityReachedDate());
    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
  }

  @Test
  public void aStoredDateJoiningTheDatesTheSeriesReportsWithASeatFreeLeavesTheSeriesUnmarked() throws Exception {
    // Limit 2; testuser2's yes on the second date stores it, and the date is then given a limit of
    // 3.
    org.welvelix.agenda.model.Event series = openSeries(2, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    answerDate(seriesId, dates.get(1), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    long dateId = agendaEventService.getExceptionalOccurrenceEvent(seriesId, dates.get(1)).getId();
    patch(dateId, CAPACITY, "3");
    BROADCASTS.clear();

    // Back to 2 with one yes on the date: a seat is free, so neither the date nor the series is
    // marked.
    patch(dateId, CAPACITY, "2");

    assertNull(agendaEventService.getEventById(dateId).getCapacityReachedDate());
    assertNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    // The second yes on that date fills it and is reported through the series, with the date's
    // occurrence id as data.
    answerDate(seriesId, dates.get(1), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertEquals(1, broadcasts("exo.agenda.event.capacity.reached").size());
    assertEquals(seriesId, broadcasts("exo.agenda.event.capacity.reached").get(0).source());
    assertEquals(dates.get(1), broadcasts("exo.agenda.event.capacity.reached").get(0).data());
  }

  @Test
  public void aDateOverJoiningTheDatesTheSeriesReportsFullLeavesTheSeriesUnmarked() throws Exception {
    // A past series: ten dates from three days ago with limit 2, so the first date is over.
    org.welvelix.agenda.model.Event series = pastSeries(2, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    long dateOverId = agendaEventService.saveEventExceptionalOccurrence(seriesId, dates.get(0)).getId();
    org.welvelix.agenda.model.Event dateOver = agendaEventService.getEventById(dateOverId);
    // The limit of 3 is written straight through the event storage, not through the service's
    // field update.
    dateOver.setCapacity(3);
    agendaEventStorage.updateEvent(dateOver);
    // Two yes answers on the date that is over, also written through storage.
    setAnswer(dateOverId, testuser2Identity, null, null, EventAttendeeResponse.ACCEPTED);
    setAnswer(dateOverId, testuser3Identity, null, null, EventAttendeeResponse.ACCEPTED);
    BROADCASTS.clear();

    // The date over is lowered to 2 and is full at its own level.
    patch(dateOverId, CAPACITY, "2");

    assertEquals(2, capacityOf(dateOverId));
    // A full date that is over does not mark the series.
    assertNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // With the series unmarked, the yes answers filling the dates to come are reported once, from
    // the series.
    assertEquals(1, broadcasts("exo.agenda.event.capacity.reached").size());
    assertEquals(seriesId, broadcasts("exo.agenda.event.capacity.reached").get(0).source());
  }

  @Test
  public void aCancelledDateFullIsNotCountedBySeriesMarkWrite() throws Exception {
    // Limit 3; the second date is stored and cancelled, then given two yes answers through
    // storage.
    org.welvelix.agenda.model.Event series = openSeries(3, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    long cancelledId = cancelDate(seriesId, dates.get(1));
    setAnswer(cancelledId, testuser2Identity, null, null, EventAttendeeResponse.ACCEPTED);
    setAnswer(cancelledId, testuser3Identity, null, null, EventAttendeeResponse.ACCEPTED);
    BROADCASTS.clear();

    // The series drops to 2; the cancelled date follows and is full at 2 of 2.
    patchAll(seriesId, CAPACITY, "2");

    assertEquals(2, capacityOf(cancelledId));
    // A cancelled date does not mark the series, even though it is marked at its own level below.
    assertNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    assertNotNull(agendaEventService.getEventById(cancelledId).getCapacityReachedDate());
    // Neither mark written by the limit is reported.
    assertEquals(0, broadcasts("exo.agenda.event.capacity.reached").size());
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // The series, still unmarked, reports once when its yes answers fill its dates.
    assertEquals(1, broadcasts("exo.agenda.event.capacity.reached").size());
    assertEquals(seriesId, broadcasts("exo.agenda.event.capacity.reached").get(0).source());
  }

  @Test
  public void aDateOverFullIsNotCountedBySeriesMarkWrite() throws Exception {
    // Past series with limit 3; the first date, over, is given its own limit of 2 through storage
    // and two yes answers.
    org.welvelix.agenda.model.Event series = pastSeries(3, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    long dateOverId = agendaEventService.saveEventExceptionalOccurrence(seriesId, dates.get(0)).getId();
    org.welvelix.agenda.model.Event dateOver = agendaEventService.getEventById(dateOverId);
    dateOver.setCapacity(2);
    agendaEventStorage.updateEvent(dateOver);
    setAnswer(dateOverId, testuser2Identity, null, null, EventAttendeeResponse.ACCEPTED);
    setAnswer(dateOverId, testuser3Identity, null, null, EventAttendeeResponse.ACCEPTED);
    BROADCASTS.clear();

    // The series moves to 2, equal to the date over's own limit, and that full date still does not
    // count toward the series mark.
    patchAll(seriesId, CAPACITY, "2");

    assertEquals(2, capacityOf(dateOverId));
    assertNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertEquals(1, broadcasts("exo.agenda.event.capacity.reached").size());
    assertEquals(seriesId, broadcasts("exo.agenda.event.capacity.reached").get(0).source());
  }

  @Test
  public void aStoredDateSetBackToTheSeriesLimitWhileFullMarksTheSeriesSilently() throws Exception {
    // Limit 2; the second date is stored by testuser2's yes and then given its own limit of 3.
    org.welvelix.agenda.model.Event series = openSeries(2, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    answerDate(seriesId, dates.get(1), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    long dateId = agendaEventService.getExceptionalOccurrenceEvent(seriesId, dates.get(1)).getId();
    patch(dateId, CAPACITY, "3");
    // testuser3's yes on that date leaves it at 2 of 3; the series is not marked.
    answerDate(seriesId, dates.get(1), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    BROADCASTS.clear();

    // Back to the series' 2 seats with 2 yes: the date is full and marks the series as well,
    // without a report.
    patch(dateId, CAPACITY, "2");

    assertNotNull(agendaEventService.getEventById(dateId).getCapacityReachedDate());
    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
  }

  @Test
  public void aCancelledDateConfirmedAgainWhileFullMarksTheSeriesSilently() throws Exception {
    // Four attendees and limit 2; the second date is stored and cancelled, then given two yes
    // answers through storage.
    org.welvelix.agenda.model.Event series = openSeries(2,
                                                           testuser2Identity,
                                                           testuser3Identity,
                                                           testuser4Identity,
                                                           testuser5Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    long cancelledId = cancelDate(seriesId, dates.get(1));
    setAnswer(cancelledId, testuser2Identity, null, null, EventAttendeeResponse.ACCEPTED);
    setAnswer(cancelledId, testuser3Identity, null, null, EventAttendeeResponse.ACCEPTED);
    // While cancelled, the full date does not mark the series.
    assertNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    BROADCASTS.clear();

    // Setting the status back to confirmed brings the date back among those the series counts.
    patch(cancelledId, "status", EventStatus.CONFIRMED.name());

    // The date kept its limit of 2 while cancelled.
    assertEquals(2, capacityOf(cancelledId));
    assertEquals(EventStatus.CONFIRMED, agendaEventService.getEventById(cancelledId).getStatus());
    // The confirmed full date marks the series, silently.
    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
    // testuser4 and testuser5 answering yes find the series marked and report nothing.
    answer(seriesId, testuser4Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser5Identity, EventAttendeeResponse.ACCEPTED);
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
  }

  @Test
  public void aFullSaveSettingAStoredDateBackToTheSeriesLimitWhileFullMarksTheSeriesSilently() throws Exception {
    // Same setup as the patch case: a stored date at its own limit of 3 holding two yes answers.
    org.welvelix.agenda.model.Event series = openSeries(2, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    answerDate(seriesId, dates.get(1), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    long dateId = agendaEventService.getExceptionalOccurrenceEvent(seriesId, dates.get(1)).getId();
    patch(dateId, CAPACITY, "3");
    answerDate(seriesId, dates.get(1), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    BROADCASTS.clear();

    org.welvelix.agenda.model.Event toSave = agendaEventService.getEventById(dateId);
    toSave.setCapacity(2);
    // The date's limit returns to 2 through a full save of the date row.
    save(toSave, false);

    assertEquals(2, capacityOf(dateId));
    assertNotNull(agendaEventService.getEventById(dateId).getCapacityReachedDate());
    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
  }

  @Test
  public void aStoredDatesOwnLimitChangedLeavesTheSeriesMarkAlone() throws Exception {
    // Limit 2; the second date is stored with its own limit of 5.
    org.welvelix.agenda.model.Event series = openSeries(2, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    long dateId = agendaEventService.saveEventExceptionalOccurrence(seriesId, dates.get(1)).getId();
    patch(dateId, CAPACITY, "5");
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // The two yes answers fill the first and third dates and are reported once.
    assertEquals(1, broadcasts("exo.agenda.event.capacity.reached").size());
    // After the decline a seat is free on every date, yet the series keeps its mark.
    answer(seriesId, testuser3Identity, EventAttendeeResponse.DECLINED);
    BROADCASTS.clear();

    // Changing the date's own limit from 5 to 6 changes neither its fullness nor the series mark.
    patch(dateId, CAPACITY, "6");

    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
  }

  @Test
  public void aStoredDateCancelledKeepsTheSeriesMark() throws Exception {
    // Limit 1; testuser2's yes on the second date fills it and marks the series.
    org.welvelix.agenda.model.Event series = openSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    answerDate(seriesId, dates.get(1), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    BROADCASTS.clear();

    // cancelDate saves the date's row and sets its status to cancelled; this date was the only
    // full one.
    cancelDate(seriesId, dates.get(1));

    // The series keeps its mark even though the date that set it is no longer counted.
    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // testuser3's yes fills the other dates but reports nothing, the series being already marked.
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
  }

  @Test
  public void anAnswerSavedWithARaisedLimitReportsTheLimitItFills() throws Exception {
    // Limit 2 and two yes answers: the event is full and marked.
    long eventId = openEvent(2, testuser2Identity, testuser3Identity).getId();
    answer(eventId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(eventId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertNotNull(agendaEventService.getEventById(eventId).getCapacityReachedDate());
    BROADCASTS.clear();

    // The saver's own yes fills the seat the same save adds: that is reported.
    org.welvelix.agenda.model.Event toSave = agendaEventService.getEventById(eventId);
    toSave.setCapacity(3);
    List<EventAttendee> attendees = new ArrayList<>(agendaEventAttendeeService.getEventAttendees(eventId).getEventAttendees());
    // The saver adds their own yes as a new row in the same save that raises the limit to 3.
    attendees.add(new EventAttendee(0L, eventId, id(testuser1Identity), EventAttendeeResponse.ACCEPTED));
    agendaEventService.updateEvent(toSave,
                                   attendees,
                                   agendaEventConferenceService.getEventConferences(eventId),
                                   agendaEventReminderService.getEventReminders(eventId),
                                   null,
                                   null,
                                   false,
                                   false,
                                   id(testuser1Identity));

    // Nobody waits here, unlike
    // aFullSaveRaisingTheLimitConfirmsTheWaitingListBeforeTheSaversOwnYes, so the new seat goes to
    // the saver.
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(eventId, testuser1Identity));
    // The saver's yes fills the event and is reported once, with the event id as source.
    assertEquals(1, broadcasts("exo.agenda.event.capacity.reached").size());
    assertEquals(eventId, broadcasts("exo.agenda.event.capacity.reached").get(0).source());
    assertNotNull(agendaEventService.getEventById(eventId).getCapacityReachedDate());
  }

  @Test
  public void aLimitWrittenByAFullSaveWritesTheReachedMarkFromTheAnswers() throws Exception {
    // Limit 1: testuser2 holds the seat, testuser3 waits.
    long eventId = openEvent(1, testuser2Identity, testuser3Identity).getId();
    answer(eventId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(eventId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertNotNull(agendaEventService.getEventById(eventId).getCapacityReachedDate());
    BROADCASTS.clear();

    org.welvelix.agenda.model.Event toSave = agendaEventService.getEventById(eventId);
    toSave.setCapacity(2);
    // The full save raises the limit to 2: testuser3 takes the new seat, the event is full again
    // and stays marked.
    save(toSave, false);

    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(eventId, testuser3Identity));
    assertNotNull(agendaEventService.getEventById(eventId).getCapacityReachedDate());
    // A repeated yes reports nothing, since the mark was written by the save and not cleared.
    answer(eventId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());

    toSave = agendaEventService.getEventById(eventId);
    toSave.setCapacity(3);
    // Three seats for two yes answers leave one free, and the full save clears the mark.
    save(toSave, false);
    assertNull(agendaEventService.getEventById(eventId).getCapacityReachedDate());
  }

  // Closing an event of a space carrying a waiting list

  @Test
  public void closingAnEventWithAWaitingListNeedsTheUsersConfirmation() throws Exception { // NOSONAR
    // Limit 1: testuser2 holds the seat, testuser3 waits.
    long eventId = openEvent(1, testuser2Identity, testuser3Identity).getId();
    answer(eventId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(eventId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    BROADCASTS.clear();

    // Closing removes the limit and confirms the waiting list: it is refused until confirmed.
    assertCode("agenda.capacity.closeNeedsConfirmation",
               assertThrows(IllegalArgumentException.class, () -> patch(eventId, "open", "false")));
    // The refused closing changed nothing: still open, limit 1, testuser3 waiting.
    assertEquals(Boolean.TRUE, agendaEventService.getEventById(eventId).getOpen());
    assertEquals(1, capacityOf(eventId));
    assertEquals(EventAttendeeResponse.WAITING, responseOf(eventId, testuser3Identity));

    // Once the consequence is confirmed, the whole consequence applies at once.
    patchConfirmed(eventId, "open", "false");

    // The confirmed closing clears the open flag and the limit and promotes the waiting answer,
    // reported once.
    assertEquals(Boolean.FALSE, agendaEventService.getEventById(eventId).getOpen());
    assertEquals(0, capacityOf(eventId));
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(eventId, testuser3Identity));
    assertEquals(List.of(id(testuser3Identity)), promotedIdentities());
  }

  @Test
  public void closingAnEventThroughAFullSaveNeedsTheUsersConfirmation() throws Exception { // NOSONAR
    long eventId = openEvent(1, testuser2Identity, testuser3Identity).getId();
    answer(eventId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(eventId, testuser3Identity, EventAttendeeResponse.ACCEPTED);

    // The closing travels as a cleared open flag in a full save.
    org.welvelix.agenda.model.Event toSave = agendaEventService.getEventById(eventId);
    toSave.setOpen(false);
    // Each attempt gets its own clone of toSave, so the confirmed save below starts from the
    // object as it stood before the refused one.
    assertCode("agenda.capacity.closeNeedsConfirmation",
               assertThrows(IllegalArgumentException.class, () -> save(toSave.clone(), false)));
    assertEquals(Boolean.TRUE, agendaEventService.getEventById(eventId).getOpen());

    // The second argument of save is the close confirmation, now given.
    save(toSave.clone(), true);

    assertEquals(0, capacityOf(eventId));
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(eventId, testuser3Identity));
  }

  @Test
  public void closingAnEventNobodyWaitsForAsksNoConfirmation() throws Exception { // NOSONAR
    // Limit 2 with one yes: nobody waits, so the closing has no waiting answer to confirm and goes
    // through unconfirmed.
    long eventId = openEvent(2, testuser2Identity).getId();
    answer(eventId, testuser2Identity, EventAttendeeResponse.ACCEPTED);

    patch(eventId, "open", "false");

    assertEquals(Boolean.FALSE, agendaEventService.getEventById(eventId).getOpen());
    assertEquals(0, capacityOf(eventId));
  }

  @Test
  public void aMoveToAPersonalCalendarIsAClosing() throws Exception {
    // Limit 1 with testuser3 waiting.
    long eventId = openEvent(1, testuser2Identity, testuser3Identity).getId();
    answer(eventId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(eventId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // The personal calendar id as text, the form the field update takes.
    String personalCalendarId = String.valueOf(calendar.getId());

    // A personal calendar has no waiting list: moving there is a closing.
    assertCode("agenda.capacity.closeNeedsConfirmation",
               assertThrows(IllegalArgumentException.class, () -> patch(eventId, "calendarId", personalCalendarId)));
    // The refused move left the event in the space calendar.
    assertEquals(spaceCalendar.getId(), agendaEventService.getEventById(eventId).getCalendarId());

    patchConfirmed(eventId, "calendarId", personalCalendarId);

    // Confirmed, the move drops the limit and promotes testuser3.
    assertEquals(0, capacityOf(eventId));
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(eventId, testuser3Identity));
  }

  @Test
  public void aParticipantPermissionGrantedThroughAFullSaveIsAClosing() throws Exception {
    // Limit 1 with testuser3 waiting.
    long eventId = openEvent(1, testuser2Identity, testuser3Identity).getId();
    answer(eventId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(eventId, testuser3Identity, EventAttendeeResponse.ACCEPTED);

    org.welvelix.agenda.model.Event toSave = agendaEventService.getEventById(eventId);
    // Letting attendees update the event counts as a closing of its waiting list.
    toSave.setAllowAttendeeToUpdate(true);
    assertCode("agenda.capacity.closeNeedsConfirmation",
               assertThrows(IllegalArgumentException.class, () -> save(toSave.clone(), false)));

    // Confirmed, the save closes the event and confirms its waiting list.
    save(toSave.clone(), true);

    // Confirmed, the save clears the open flag as well.
    assertEquals(Boolean.FALSE, agendaEventService.getEventById(eventId).getOpen());
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(eventId, testuser3Identity));
  }

  @Test
  public void aSwitchToADatePollRemovesTheLimitAndConfirmsNobody() throws Exception { // NOSONAR
    // Limit 1 with testuser3 waiting.
    long eventId = openEvent(1, testuser2Identity, testuser3Identity).getId();
    answer(eventId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(eventId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    BROADCASTS.clear();

    // A date poll has no waiting list: the limit goes and nobody is confirmed.
    patch(eventId, "status", EventStatus.TENTATIVE.name());

    // The switch drops the limit, clears the open flag, leaves testuser3 unconfirmed and publishes
    // no promotion.
    assertEquals(0, capacityOf(eventId));
    assertEquals(Boolean.FALSE, agendaEventService.getEventById(eventId).getOpen());
    assertNotEquals(EventAttendeeResponse.ACCEPTED, responseOf(eventId, testuser3Identity));
    assertTrue(promotedIdentities().isEmpty());
  }

  @Test
  public void aLimitAskedOnAnEventThatMayHoldNoneIsRefused() throws Exception { // NOSONAR
    // Created with no limit, one locked and one in the personal calendar.
    org.welvelix.agenda.model.Event locked = spaceEvent(0);
    locked.setOpen(false);
    long lockedId = createEvent(locked, id(testuser1Identity)).getId();
    org.welvelix.agenda.model.Event personal = spaceEvent(0);
    personal.setCalendarId(calendar.getId());
    long personalId = createEvent(personal, id(testuser1Identity)).getId();

    // Asking for a limit afterwards is refused with its own code, unlike creation, which drops the
    // limit without an error.
    assertCode("agenda.capacity.notAllowed",
               assertThrows(IllegalArgumentException.class, () -> patch(lockedId, CAPACITY, "2")));
    assertCode("agenda.capacity.notAllowed",
               assertThrows(IllegalArgumentException.class, () -> patch(personalId, CAPACITY, "2")));
  }

  @Test
  public void aChangedLimitIsReported() throws Exception {
    // Limit 1 and no attendees.
    long eventId = openEvent(1).getId();

    patch(eventId, CAPACITY, "4");

    // eventUpdateReference holds the last published update; the limit change is listed among its
    // modifications.
    assertTrue(eventUpdateReference.get().hasModification(AgendaEventModificationType.CAPACITY_UPDATED));

    // Not when the limit is untouched: an update of the title says nothing of the waiting list.
    patch(eventId, "summary", "renamed");
    assertFalse(eventUpdateReference.get().hasModification(AgendaEventModificationType.CAPACITY_UPDATED));
  }

  // The lock behind the limit

  @Test
  public void aWriteOfAnEventWithALimitLocksItFirst() throws Exception { // NOSONAR
    // A write of an event with a limit opens its transaction with a locking read of the event row.
    long eventId = openEvent(2, testuser2Identity).getId();

    // record starts the statement recorder, runs a patch of the title only and returns what was
    // recorded.
    List<RecordingStatementInspector.RecordedStatement> statements = record(() -> patch(eventId, "summary", "locked"));

    // Only statements run inside a transaction are considered; the first of them must be the
    // locking read.
    RecordingStatementInspector.RecordedStatement first = statements.stream()
                                                                    .filter(RecordingStatementInspector.RecordedStatement::inTransaction)
                                                                    .findFirst()
                                                                    .orElseThrow(() -> new AssertionError("no statement ran in a transaction: "
                                                                        + statements));
    // The message lists every statement recorded, so a failure shows what ran first.
    assertTrue("the first statement of the transaction is not a locking read of an event row: " + statements,
               first.isLockingReadOfAnEvent());
  }

  @Test
  public void aFullSaveOfAnEventWithALimitLocksItFirst() throws Exception { // NOSONAR
    // Limit 2 with one invited attendee.
    long eventId = openEvent(2, testuser2Identity).getId();
    org.welvelix.agenda.model.Event toSave = agendaEventService.getEventById(eventId);
    // A full save that also raises the limit.
    toSave.setCapacity(3);

    List<RecordingStatementInspector.RecordedStatement> statements = record(() -> save(toSave, false));

    RecordingStatementInspector.RecordedStatement first = statements.stream()
                                                                    .filter(RecordingStatementInspector.RecordedStatement::inTransaction)
                                                                    .findFirst()
                                                                    .orElseThrow(() -> new AssertionError("no statement ran in a transaction: "
                                                                        + statements));
    assertTrue("the first statement of the transaction is not a locking read of an event row: " + statements,
               first.isLockingReadOfAnEvent());
  }

  @Test
  public void aFullSaveFailingMidwayWritesNothing() throws Exception {
    // The save fails on its remote event: neither the title nor the new limit is written.
    long eventId = openEvent(3, testuser2Identity).getId();
    org.welvelix.agenda.model.Event toSave = agendaEventService.getEventById(eventId);
    toSave.setCapacity(2);
    toSave.setSummary("half written");
    // A remote event naming the provider "unknownProvider"; updateEvent is expected to throw while
    // handling it, after the title and limit are set on the same save.
    RemoteEvent unknownProvider = new RemoteEvent(0L, eventId, id(testuser1Identity), "remoteId", 0L, "unknownProvider");

    // Any exception type is accepted; only what ends up in storage matters.
    assertThrows(Exception.class,
                 () -> agendaEventService.updateEvent(toSave,
                                                      agendaEventAttendeeService.getEventAttendees(eventId).getEventAttendees(),
                                                      agendaEventConferenceService.getEventConferences(eventId),
                                                      agendaEventReminderService.getEventReminders(eventId),
                                                      null,
                                                      unknownProvider,
                                                      false,
                                                      false,
                                                      id(testuser1Identity)));

    // The reads below run in a new transaction after the failure, so they see only what was
    // committed.
    restartTransaction();
    org.welvelix.agenda.model.Event stored = agendaEventService.getEventById(eventId);
    // Neither the title nor the limit of the failed save was kept.
    assertEquals("eventSummary", stored.getSummary());
    assertEquals(3, capacityOf(eventId));
  }

  // The limit and the dates it carries

  @Test
  public void aSeriesLimitIsNoLowerThanTheMostYesAnswersAtOneOfItsDates() throws Exception {
    // Limit 4 with three attendees.
    org.welvelix.agenda.model.Event series = openSeries(4, testuser2Identity, testuser3Identity, testuser4Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // testuser4's yes applies from the second date on, so the second and third dates hold 3 yes
    // answers and the first holds 2.
    agendaEventAttendeeService.sendUpcomingEventResponse(seriesId, dates.get(1), id(testuser4Identity),
                                                          EventAttendeeResponse.ACCEPTED, true);
    // Lowered to 3, the limit still holds the most yes answers at any one date.
    patchAll(seriesId, CAPACITY, "3");
    assertEquals(3, capacityOf(seriesId));

    // The second date holds 3 yes answers: a limit of 2 is refused there.
    assertBlocks(dates.get(1).toLocalDate(), () -> patchAll(seriesId, CAPACITY, "2"));
    // The refused write left the series at 3.
    assertEquals(3, capacityOf(seriesId));
  }

  @Test
  public void aSeriesLimitCountsTheYesAnswersDateByDate() throws Exception {
    // Limit 2.
    org.welvelix.agenda.model.Event series = openSeries(2, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    ZonedDateTime secondDate = occurrenceIds(series).get(1);
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    // testuser2's yes then covers the first date only, being declined from the second date on.
    agendaEventAttendeeService.sendUpcomingEventResponse(seriesId, secondDate, id(testuser2Identity),
                                                          EventAttendeeResponse.DECLINED, true);
    // testuser3 says yes from the second date on: the first date holds testuser2, each later date
    // testuser3.
    agendaEventAttendeeService.sendUpcomingEventResponse(seriesId, secondDate, id(testuser3Identity),
                                                          EventAttendeeResponse.ACCEPTED, true);

    // No date holds more than one yes answer.
    patchAll(seriesId, CAPACITY, "1");
    // One yes per date, so a limit of 1 is accepted although two attendees said yes overall.
    assertEquals(1, capacityOf(seriesId));
  }

  @Test
  public void aSeriesLimitReachesTheDatesWhoseLimitFollowsIt() throws Exception {
    // Limit 3; three yes answers on the first date store it as a row.
    org.welvelix.agenda.model.Event series = openSeries(3, testuser2Identity, testuser3Identity, testuser4Identity);
    long seriesId = series.getId();
    ZonedDateTime firstDate = occurrenceIds(series).get(0);
    for (Identity identity : List.of(testuser2Identity, testuser3Identity, testuser4Identity)) {
      answerDate(seriesId, firstDate, identity, EventAttendeeResponse.ACCEPTED);
    }
    long dateId = agendaEventService.getExceptionalOccurrenceEvent(seriesId, firstDate).getId();
    // The stored date took the series' limit of 3.
    assertEquals(3, capacityOf(dateId));

    // The first date holds 3 yes answers: a limit of 2 for all dates is refused, one for the series alone is not.
    assertBlocks(firstDate.toLocalDate(), () -> patchAll(seriesId, CAPACITY, "2"));
    // patch writes the series alone: the stored date is not checked against the new limit and
    // keeps 3.
    patch(seriesId, CAPACITY, "2");
    assertEquals(2, capacityOf(seriesId));
    assertEquals(3, capacityOf(dateId));

    // The date no longer follows the series, and keeps its own limit.
    patchAll(seriesId, CAPACITY, "1");
    // The date's limit now differs from the series', so it no longer follows it: the write of 1 to
    // all dates neither refuses on its 3 yes answers nor changes it.
    assertEquals(1, capacityOf(seriesId));
    assertEquals(3, capacityOf(dateId));
  }

  @Test
  public void aDateGivenALimitOfItsOwnBelowItsYesAnswersIsRefused() throws Exception {
    // Limit 3; three yes answers on the whole series.
    org.welvelix.agenda.model.Event series = openSeries(3, testuser2Identity, testuser3Identity, testuser4Identity);
    long seriesId = series.getId();
    for (Identity identity : List.of(testuser2Identity, testuser3Identity, testuser4Identity)) {
      answer(seriesId, identity, EventAttendeeResponse.ACCEPTED);
    }
    ZonedDateTime firstDate = occurrenceIds(series).get(0);

    // The first date as the series gives it, read in UTC for testuser1.
    org.welvelix.agenda.model.Event date = agendaEventService.getEventOccurrence(seriesId,
                                                                                    firstDate,
                                                                                    ZoneOffset.UTC,
                                                                                    id(testuser1Identity));
    // Id 0 makes createAlone create a row for the date rather than update one.
    date.setId(0L);
    date.setCapacity(1);

    // A limit of 1 is refused on a date holding 3 yes answers, and nothing is written.
    assertCode("agenda.capacity.belowAccepted",
               assertThrows(CapacityBelowAcceptedException.class, () -> createAlone(date)));

    // No row was stored for the date.
    assertNull(agendaEventService.getExceptionalOccurrenceEvent(seriesId, firstDate));
    for (Identity identity : List.of(testuser2Identity, testuser3Identity, testuser4Identity)) {
      // The series' answers for that date are unchanged.
      assertEquals(EventAttendeeResponse.ACCEPTED, responseAt(seriesId, firstDate, identity));
    }
  }

  @Test
  public void aDateOverKeepsItsLimitAndItsAnswers() throws Exception {
    // Past series with limit 3 and four attendees; its first date is over.
    org.welvelix.agenda.model.Event series = pastSeries(3,
                                                            testuser2Identity,
                                                            testuser3Identity,
                                                            testuser4Identity,
                                                            testuser5Identity);
    long seriesId = series.getId();
    ZonedDateTime firstDate = occurrenceIds(series).get(0);
    // The first date is stored and read back by its occurrence id.
    agendaEventService.saveEventExceptionalOccurrence(seriesId, firstDate);
    long firstDateId = agendaEventService.getExceptionalOccurrenceEvent(seriesId, firstDate).getId();
    for (Identity identity : List.of(testuser2Identity, testuser3Identity, testuser4Identity)) {
      // Three yes answers, then one waiting answer, written through storage on the date that is
      // over.
      setAnswer(firstDateId, identity, null, null, EventAttendeeResponse.ACCEPTED);
    }
    setAnswer(firstDateId, testuser5Identity, null, null, EventAttendeeResponse.WAITING);

    // The series lowers its limit below the yes answers of the date that is over, which keeps its own.
    patchAll(seriesId, CAPACITY, "2");
    // The series accepts a limit below that date's three yes answers because the date is over, and
    // the date keeps 3.
    assertEquals(2, capacityOf(seriesId));
    assertEquals(3, capacityOf(firstDateId));

    // The series removes its limit: the date that is over keeps its own.
    patchAll(seriesId, CAPACITY, "0");
    // Removing the series limit leaves the date's own limit and promotes nobody there.
    assertEquals(3, capacityOf(firstDateId));
    assertEquals(EventAttendeeResponse.WAITING, responseOf(firstDateId, testuser5Identity));

    // The series is closed: nobody is promoted on a date that is over.
    patchAll(seriesId, "open", "false");
    // Closing sets the date's limit to 0, yet testuser5 still waits there.
    assertEquals(0, capacityOf(firstDateId));
    assertEquals(EventAttendeeResponse.WAITING, responseOf(firstDateId, testuser5Identity));
  }

  @Test
  public void closingAgainASeriesWhoseDateOverStillWaitsAsksNoConfirmation() throws Exception {
    // Past series with limit 1.
    org.welvelix.agenda.model.Event series = pastSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    // The first date, over, holds testuser2's yes and testuser3 waiting.
    long firstDateId = firstDateOverWithItsSeatHeld(series);
    // Closing and reopening the series: the date is reopened too.
    patchAll(seriesId, "open", "false");
    patchAll(seriesId, "open", "true");
    // Reopening does not give the date its limit back.
    assertEquals(Boolean.TRUE, agendaEventService.getEventById(firstDateId).getOpen());
    assertEquals(0, capacityOf(firstDateId));

    // Nobody is promoted on a date that is over, so there is nothing to confirm when the series
    // is closed again.
    patchAll(seriesId, "open", "false");

    assertEquals(Boolean.FALSE, agendaEventService.getEventById(firstDateId).getOpen());
    assertEquals(EventAttendeeResponse.WAITING, responseOf(firstDateId, testuser3Identity));
  }

  @Test
  public void removingFromASeriesAYesOnADateOverGivesItsSeatToNobody() throws Exception {
    // Past series with limit 1; the first date, over, holds a seat and a waiting answer.
    org.welvelix.agenda.model.Event series = pastSeries(1, testuser2Identity, testuser3Identity);
    long firstDateId = firstDateOverWithItsSeatHeld(series);

    // A date that is over takes no promotion: removing its yes confirms nobody there.
    saveWithout(agendaEventService.getEventById(series.getId()), testuser2Identity, false);

    // The removal reaches the stored row of the date over, not only the series.
    assertNull(rowOf(firstDateId, testuser2Identity));
    assertEquals(EventAttendeeResponse.WAITING, responseOf(firstDateId, testuser3Identity));
    assertTrue(promotedIdentities().isEmpty());
  }

  @Test
  public void closingASeriesWhileRemovingAYesOnADateOverConfirmsNobodyThere() throws Exception {
    // Same setup: the first date over holds testuser2's seat and testuser3 waiting.
    org.welvelix.agenda.model.Event series = pastSeries(1, testuser2Identity, testuser3Identity);
    long firstDateId = firstDateOverWithItsSeatHeld(series);

    // Closing the series while removing the yes confirms nobody on the date that is over.
    org.welvelix.agenda.model.Event toSave = agendaEventService.getEventById(series.getId());
    // The closing and the removal travel in one full save; no confirmation is passed, and none is
    // needed since nobody would be promoted.
    toSave.setOpen(false);
    saveWithout(toSave, testuser2Identity, false);

    assertEquals(Boolean.FALSE, agendaEventService.getEventById(firstDateId).getOpen());
    assertEquals(EventAttendeeResponse.WAITING, responseOf(firstDateId, testuser3Identity));
    assertTrue(promotedIdentities().isEmpty());
  }

  @Test
  public void aDateOverWithNoLimitLeftGivesNobodyTheSeatARemovalFrees() throws Exception {
    // Past series with limit 1.
    org.welvelix.agenda.model.Event series = pastSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    long firstDateId = firstDateOverWithItsSeatHeld(series);
    // The date no longer carries a limit when its yes is removed: freeing its seat confirms nobody.
    patchAll(seriesId, "open", "false");
    patchAll(seriesId, "open", "true");
    // Closing set both limits to 0, and reopening restored neither.
    assertEquals(0, capacityOf(seriesId));
    assertEquals(0, capacityOf(firstDateId));

    saveWithout(agendaEventService.getEventById(seriesId), testuser2Identity, false);

    assertEquals(EventAttendeeResponse.WAITING, responseOf(firstDateId, testuser3Identity));
    assertTrue(promotedIdentities().isEmpty());
  }

  @Test
  public void aDateMovedUnderALowerLimitThanItsYesAnswersKeepsItsOwn() throws Exception {
    // Two stored dates of two seats each, one of them full.
    org.welvelix.agenda.model.Event first = openSeries(2, testuser2Identity, testuser3Identity);
    // Limit 2 on a three-date series.
    long firstId = first.getId();
    List<ZonedDateTime> dates = occurrenceIds(first);
    // testuser2's yes on the second date leaves it at 1 of 2.
    answerDate(firstId, dates.get(1), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answerDate(firstId, dates.get(2), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    // Two yes answers on the third date: 2 of 2, full.
    answerDate(firstId, dates.get(2), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    long fittingDateId = agendaEventService.getExceptionalOccurrenceEvent(firstId, dates.get(1)).getId();
    long fullDateId = agendaEventService.getExceptionalOccurrenceEvent(firstId, dates.get(2)).getId();

    // A second series continuing the first from its second date, with a limit of 1.
    org.welvelix.agenda.model.Event continuation = agendaEventService.getEventById(firstId).clone();
    // Id 0 makes the clone a new series, starting at the first series' second date with a limit of
    // 1.
    continuation.setId(0L);
    continuation.setStart(dates.get(1));
    continuation.setEnd(dates.get(1).plusHours(1));
    continuation.setCapacity(1);
    org.welvelix.agenda.model.Event second = createEvent(continuation,
                                                            id(testuser1Identity),
                                                            testuser2Identity,
                                                            testuser3Identity);
    // Moves the stored dates of the first series, from its second date on, under the second
    // series.
    agendaEventService.moveExceptionalOccurrences(firstId, second.getId(), dates.get(1), id(testuser1Identity));

    // The full date now belongs to the second series.
    assertEquals(second.getId(), agendaEventService.getEventById(fullDateId).getParentId());
    // It keeps its 2 seats and both yes answers rather than taking the new series' limit of 1,
    // which it could not hold.
    assertEquals(2, capacityOf(fullDateId));
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(fullDateId, testuser2Identity));
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(fullDateId, testuser3Identity));
    // The date with one yes fits the new limit and takes it.
    assertEquals(1, capacityOf(fittingDateId));
  }

  @Test
  public void aLimitLoweredWhileRemovingAYesReachesADateOfTheSeries() throws Exception { // NOSONAR
    // Limit 2; two yes answers on the first date store it.
    org.welvelix.agenda.model.Event series = openSeries(2, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    ZonedDateTime date = occurrenceIds(series).get(0);
    answerDate(seriesId, date, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answerDate(seriesId, date, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    long dateId = agendaEventService.getExceptionalOccurrenceEvent(seriesId, date).getId();

    // The limit lowered in the same save that removes a yes reaches the stored date.
    org.welvelix.agenda.model.Event toSave = agendaEventService.getEventById(seriesId);
    // One seat against two yes would be refused on its own; the same save removes testuser3.
    toSave.setCapacity(1);
    saveWithout(toSave, testuser3Identity, false);

    // Both changes reach the stored date: its limit is 1 and testuser3's row is gone.
    assertEquals(1, capacityOf(dateId));
    assertNull(rowOf(dateId, testuser3Identity));
  }

  @Test
  public void anAllDayDateIsNotOverBeforeTheEndOfItsDayWestOfUtc() throws Exception { // NOSONAR
    // An all-day date of today in New York is not over while its day lasts there.
    ZoneId newYork = ZoneId.of("America/New_York");
    // Midnight today in New York; the all-day event below starts and ends on that day.
    ZonedDateTime start = LocalDate.now(newYork).atStartOfDay(newYork);
    // Same start and end with the all-day flag; the rule is then bounded by a count of 3.
    org.welvelix.agenda.model.Event event = newEventInstance(start, start, true);
    event.setTimeZoneId(newYork);
    event.getRecurrence().setUntil(null);
    event.getRecurrence().setCount(3);
    event.setCalendarId(spaceCalendar.getId());
    event.setOpen(true);
    event.setCapacity(3);
    org.welvelix.agenda.model.Event series = createEvent(event,
                                                            id(testuser1Identity),
                                                            testuser2Identity,
                                                            testuser3Identity,
                                                            testuser4Identity);
    long seriesId = series.getId();
    ZonedDateTime today = occurrenceIds(series).get(0);
    agendaEventService.saveEventExceptionalOccurrence(seriesId, today);
    long todayId = agendaEventService.getExceptionalOccurrenceEvent(seriesId, today).getId();
    // Three yes answers on today's row, written through storage.
    for (Identity identity : List.of(testuser2Identity, testuser3Identity, testuser4Identity)) {
      setAnswer(todayId, identity, null, null, EventAttendeeResponse.ACCEPTED);
    }

    // Today's row still counts, so lowering to 2 is refused naming today's New York date. During
    // the New York evening the UTC day has already moved on; judged by that day the date would be
    // over and skipped.
    assertBlocks(start.toLocalDate(), () -> patchAll(seriesId, CAPACITY, "2"));
  }

  @Test
  public void aDateIsOverAtTheTimeOfDayOfItsSeries() throws Exception { // NOSONAR
    // The current time in UTC, read once so the zone and the day below agree.
    ZonedDateTime nowUtc = ZonedDateTime.now(ZoneOffset.UTC);
    // An offset of 12 minus the UTC hour puts the local clock just after noon: at 07:40 UTC the
    // offset is +05:00 and the local time 12:40; at 23:10 UTC it is -11:00 and 12:10. Offsets
    // range from -11 to +12, within what ZoneOffset accepts.
    ZoneId zone = ZoneOffset.ofHours(12 - nowUtc.getHour());
    // Today in that zone.
    LocalDate today = nowUtc.withZoneSameInstant(zone).toLocalDate();
    // The zone puts the local time at about noon: the date starts at nine, earlier today.
    ZonedDateTime start = today.atTime(9, 0).atZone(zone);
    // A timed series of three one-hour dates from 09:00 today, which began about three hours ago.
    org.welvelix.agenda.model.Event event = newEventInstance(start, start.plusHours(1), false);
    event.setTimeZoneId(zone);
    event.getRecurrence().setUntil(null);
    event.getRecurrence().setCount(3);
    event.setCalendarId(spaceCalendar.getId());
    event.setOpen(true);
    event.setCapacity(3);
    org.welvelix.agenda.model.Event series = createEvent(event,
                                                            id(testuser1Identity),
                                                            testuser2Identity,
                                                            testuser3Identity,
                                                            testuser4Identity);
    long seriesId = series.getId();
    ZonedDateTime todayId = occurrenceIds(series).get(0);
    // Today's date is stored, then given three yes answers through storage.
    agendaEventService.saveEventExceptionalOccurrence(seriesId, todayId);
    long todayRowId = agendaEventService.getExceptionalOccurrenceEvent(seriesId, todayId).getId();
    List<Identity> accepting = List.of(testuser2Identity, testuser3Identity, testuser4Identity);
    accepting.forEach(identity -> setAnswer(todayRowId, identity, null, null, EventAttendeeResponse.ACCEPTED));

    // The series moves to the afternoon of the same day: today's row is kept.
    org.welvelix.agenda.model.Event moved = agendaEventService.getEventById(seriesId);
    // The series moves to 15:00 on the same day, still to come.
    moved.setStart(today.atTime(15, 0).atZone(zone));
    moved.setEnd(today.atTime(16, 0).atZone(zone));
    save(moved, false);
    // Today's row survives the move under the same id.
    assertEquals("today's row is kept", todayRowId,
                 agendaEventService.getExceptionalOccurrenceEvent(seriesId, todayId).getId());

    // The three yes answers are written again after the save, so the check below sees three yes on
    // today's row whatever the move did to its answers.
    accepting.forEach(identity -> setAnswer(todayRowId, identity, null, null, EventAttendeeResponse.ACCEPTED));
    // Today is refused: the date is judged by the series' time of day, 15:00, which has not
    // passed; judged by its old 09:00 start it would be over and skipped.
    assertBlocks(today, () -> patchAll(seriesId, CAPACITY, "2"));
  }

  @Test
  public void aDateMovedFromADayOverToADayToComeHoldsItsFloor() throws Exception { // NOSONAR
    // Past series with limit 3; its first date is over.
    org.welvelix.agenda.model.Event series = pastSeries(3, testuser2Identity, testuser3Identity, testuser4Identity);
    long seriesId = series.getId();
    ZonedDateTime firstDate = occurrenceIds(series).get(0);
    agendaEventService.saveEventExceptionalOccurrence(seriesId, firstDate);
    long rowId = agendaEventService.getExceptionalOccurrenceEvent(seriesId, firstDate).getId();

    // Moved to a day to come, the date counts again against the series' limit.
    org.welvelix.agenda.model.Event row = agendaEventService.getEventById(rowId);
    // Twenty days ahead at 09:00 UTC.
    ZonedDateTime comingStart = LocalDate.now(ZoneOffset.UTC).plusDays(20).atTime(9, 0).atZone(ZoneOffset.UTC);
    row.setStart(comingStart);
    row.setEnd(comingStart.plusHours(1));
    save(row, false);
    // The save recorded that the date's own dates changed.
    assertTrue(agendaEventService.getEventById(rowId).getOccurrence().isDatesModified());
    for (Identity identity : List.of(testuser2Identity, testuser3Identity, testuser4Identity)) {
      // Three yes answers on the moved row.
      setAnswer(rowId, identity, null, null, EventAttendeeResponse.ACCEPTED);
    }

    // The moved date counts again and is refused, named by its new day rather than its original
    // one.
    assertBlocks(comingStart.toLocalDate(), () -> patchAll(seriesId, CAPACITY, "2"));
  }

  @Test
  public void aSeriesLimitRefusedNamesAnEarlierModifiedDateFirst() throws Exception {
    // Limit 3 with three attendees.
    org.welvelix.agenda.model.Event series = openSeries(3,
                                                            testuser2Identity,
                                                            testuser3Identity,
                                                            testuser4Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    // The stored first date and the third hold 3 yes answers each: the refusal names the earlier.
    for (Identity identity : List.of(testuser2Identity, testuser3Identity, testuser4Identity)) {
      // Each attendee says yes on the stored first date and, through the upcoming answer, on the
      // third date onward; the second date holds no yes.
      answerDate(seriesId, dates.get(0), identity, EventAttendeeResponse.ACCEPTED);
      agendaEventAttendeeService.sendUpcomingEventResponse(seriesId, dates.get(2), id(identity),
                                                            EventAttendeeResponse.ACCEPTED, true);
    }

    assertBlocks(dates.get(0).toLocalDate(), () -> patchAll(seriesId, CAPACITY, "2"));
  }

  @Test
  public void aSeriesLimitRefusedNamesAnEarlierDateOfItsRuleFirst() throws Exception {
    org.welvelix.agenda.model.Event series = openSeries(3,
                                                            testuser2Identity,
                                                            testuser3Identity,
                                                            testuser4Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    // The stored third date and the second, given by the rule, hold 3 yes answers each: the
    // refusal names the second.
    for (Identity identity : List.of(testuser2Identity, testuser3Identity, testuser4Identity)) {
      // The third date is stored with three yes answers, and the upcoming answers from the second
      // date on give the second date, which exists only through the rule, three yes as well.
      answerDate(seriesId, dates.get(2), identity, EventAttendeeResponse.ACCEPTED);
      agendaEventAttendeeService.sendUpcomingEventResponse(seriesId, dates.get(1), id(identity),
                                                            EventAttendeeResponse.ACCEPTED, true);
    }

    assertBlocks(dates.get(1).toLocalDate(), () -> patchAll(seriesId, CAPACITY, "2"));
  }

  @Test
  public void aSeriesLimitRefusedNamesItsDateByItsDayInTheSeriesZone() throws Exception { // NOSONAR
    ZoneId tokyo = ZoneId.of("Asia/Tokyo");
    // 08:00 in Tokyo sixty days ahead, which is 23:00 UTC of the day before.
    ZonedDateTime start = LocalDate.now(tokyo).plusDays(60).atTime(8, 0).atZone(tokyo);
    org.welvelix.agenda.model.Event event = newEventInstance(start, start.plusHours(1), false);
    event.setTimeZoneId(tokyo);
    event.getRecurrence().setUntil(null);
    event.getRecurrence().setCount(3);
    event.setCalendarId(spaceCalendar.getId());
    event.setOpen(true);
    event.setCapacity(2);
    // Limit 2 with two yes answers on every date.
    long seriesId = createEvent(event, id(testuser1Identity), testuser2Identity, testuser3Identity).getId();
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);

    // Eight o'clock in Tokyo is still the day before in UTC: the day named is the series' own.
    assertBlocks(start.toLocalDate(), () -> patchAll(seriesId, CAPACITY, "1"));
  }

  @Test
  public void anAllDaySeriesLimitRefusedNamesItsDateByItsDayWestOfUtc() throws Exception { // NOSONAR
    // An all-day date begins at the start of its day in the zone of its series.
    ZoneId newYork = ZoneId.of("America/New_York");
    // Midnight in New York of a day sixty days ahead; the refusal must name that day.
    ZonedDateTime start = LocalDate.now(newYork).plusDays(60).atStartOfDay(newYork);
    org.welvelix.agenda.model.Event event = newEventInstance(start, start, true);
    event.setTimeZoneId(newYork);
    event.getRecurrence().setUntil(null);
    event.getRecurrence().setCount(3);
    event.setCalendarId(spaceCalendar.getId());
    event.setOpen(true);
    event.setCapacity(2);
    // Limit 2 with two yes answers on every date.
    long seriesId = createEvent(event, id(testuser1Identity), testuser2Identity, testuser3Identity).getId();
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);

    assertBlocks(start.toLocalDate(), () -> patchAll(seriesId, CAPACITY, "1"));
  }

  @Test
  public void closingASeriesWhileGivingItMoreDatesCountsEveryWaitingAnswer() throws Exception {
    // The three dates are over; the dates the same save adds are not.
    LocalDate fourDaysAgo = LocalDate.now(ZoneOffset.UTC).minusDays(4);
    // Three dates from four days ago at 09:00 UTC, limit 1.
    org.welvelix.agenda.model.Event series = openSeries(fourDaysAgo, 3, 1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    // Series-wide answers through storage: testuser2 holds the seats and testuser3 waits on every
    // date.
    setAnswer(seriesId, testuser2Identity, null, null, EventAttendeeResponse.ACCEPTED);
    setAnswer(seriesId, testuser3Identity, null, null, EventAttendeeResponse.WAITING);
    org.welvelix.agenda.model.Event toSave = agendaEventService.getEventById(seriesId);
    toSave.setOpen(false);
    // Raising the count to 10 adds dates to come in the same save that closes the series; on
    // those, closing would confirm testuser3, so a confirmation is asked.
    toSave.getRecurrence().setCount(10);

    assertCode("agenda.capacity.closeNeedsConfirmation",
               assertThrows(IllegalArgumentException.class, () -> save(toSave, false)));
  }

  @Test
  public void closingASeriesWhileRemovingItsRuleCountsEveryWaitingAnswer() throws Exception {
    LocalDate fourDaysAgo = LocalDate.now(ZoneOffset.UTC).minusDays(4);
    // Same setup: three dates over, testuser3 waiting on all of them.
    org.welvelix.agenda.model.Event series = openSeries(fourDaysAgo, 3, 1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    setAnswer(seriesId, testuser2Identity, null, null, EventAttendeeResponse.ACCEPTED);
    setAnswer(seriesId, testuser3Identity, null, null, EventAttendeeResponse.WAITING);
    org.welvelix.agenda.model.Event toSave = agendaEventService.getEventById(seriesId);
    toSave.setOpen(false);
    // Removing the rule in the same save is also counted: testuser3's waiting answer is one the
    // closing would confirm.
    toSave.setRecurrence(null);

    assertCode("agenda.capacity.closeNeedsConfirmation",
               assertThrows(IllegalArgumentException.class, () -> save(toSave, false)));
  }

  @Test
  public void closingASeriesAsksNoConfirmationForAnAnswerWaitingOnDatesOver() throws Exception {
    // Past series with limit 1.
    org.welvelix.agenda.model.Event series = pastSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    // testuser2 holds the seat on every date.
    setAnswer(seriesId, testuser2Identity, null, null, EventAttendeeResponse.ACCEPTED);
    // The only answer waiting ends at the third date, which is over: closing the series promotes
    // nobody, so there is nothing to confirm.
    setAnswer(seriesId, testuser3Identity, null, dates.get(2), EventAttendeeResponse.WAITING);
    // A plain patch of the open flag, without confirmation, goes through.
    patch(seriesId, "open", "false");
    assertEquals(Boolean.FALSE, agendaEventService.getEventById(seriesId).getOpen());
  }

  @Test
  public void closingASeriesThroughAFullSaveCountsTheWaitingListsOfItsDates() throws Exception {
    // Limit 1; both answer yes on the first date, which is stored with testuser3 waiting.
    org.welvelix.agenda.model.Event series = openSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    ZonedDateTime firstDate = occurrenceIds(series).get(0);
    answerDate(seriesId, firstDate, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answerDate(seriesId, firstDate, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    long dateId = agendaEventService.getExceptionalOccurrenceEvent(seriesId, firstDate).getId();

    org.welvelix.agenda.model.Event toSave = agendaEventService.getEventById(seriesId);
    toSave.setOpen(false);
    assertCode("agenda.capacity.closeNeedsConfirmation",
               assertThrows(IllegalArgumentException.class, () -> save(toSave.clone(), false)));
    // The refused save left the stored date open.
    assertEquals(Boolean.TRUE, agendaEventService.getEventById(dateId).getOpen());

    // Confirmed, the closing reaches the stored date and confirms its waiting answer.
    save(toSave.clone(), true);

    assertEquals(Boolean.FALSE, agendaEventService.getEventById(dateId).getOpen());
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(dateId, testuser3Identity));
  }

  @Test
  public void closingAnEventWhileRemovingItsWaitingListAsksNoConfirmation() throws Exception {
    // Limit 1 with testuser3 waiting.
    long eventId = openEvent(1, testuser2Identity, testuser3Identity).getId();
    answer(eventId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(eventId, testuser3Identity, EventAttendeeResponse.ACCEPTED);

    // Removing the only waiting answer in the same save leaves nothing to confirm.
    org.welvelix.agenda.model.Event toSave = agendaEventService.getEventById(eventId);
    toSave.setOpen(false);
    // Every attendee but testuser3, who holds the only waiting answer.
    List<EventAttendee> withoutTestuser3 =
                                         agendaEventAttendeeService.getEventAttendees(eventId)
                                                                   .getEventAttendees()
                                                                   .stream()
                                                                   .filter(attendee -> attendee.getIdentityId()
                                                                       != id(testuser3Identity))
                                                                   .collect(Collectors.toList());
    agendaEventService.updateEvent(toSave,
                                   withoutTestuser3,
                                   agendaEventConferenceService.getEventConferences(eventId),
                                   agendaEventReminderService.getEventReminders(eventId),
                                   null,
                                   null,
                                   false,
                                   false,
                                   id(testuser1Identity));

    // The event is closed although the close confirmation passed is false.
    assertEquals(Boolean.FALSE, agendaEventService.getEventById(eventId).getOpen());
    assertNull(rowOf(eventId, testuser3Identity));
  }

  @Test
  public void aRaisedSeriesLimitConfirmsTheWaitingListsOfItsDates() throws Exception {
    // Limit 1; both yes on the first date store it with testuser3 waiting.
    org.welvelix.agenda.model.Event series = openSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    ZonedDateTime firstDate = occurrenceIds(series).get(0);
    answerDate(seriesId, firstDate, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answerDate(seriesId, firstDate, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    long dateId = agendaEventService.getExceptionalOccurrenceEvent(seriesId, firstDate).getId();
    assertEquals(EventAttendeeResponse.WAITING, responseOf(dateId, testuser3Identity));
    BROADCASTS.clear();

    // The seat the series gains reaches the waiting list of its stored date.
    patchAll(seriesId, CAPACITY, "2");

    // The stored date follows the series to 2.
    assertEquals(2, capacityOf(dateId));
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(dateId, testuser3Identity));
    // One promoted broadcast, for testuser3.
    assertEquals(List.of(id(testuser3Identity)), promotedIdentities());
  }

  @Test
  public void aCancelledDateFilledReportsOnItsOwn() throws Exception { // NOSONAR
    // Limit 1; the second date is stored and cancelled before anyone answers.
    org.welvelix.agenda.model.Event series = openSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    long cancelledId = cancelDate(seriesId, dates.get(1));
    // The cancelled date kept the series' limit of 1.
    assertEquals(1, capacityOf(cancelledId));
    BROADCASTS.clear();

    // A yes to the series fills the cancelled date too, which reports on its own.
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);

    // One yes fills every date, the cancelled one included, so two reached broadcasts are
    // recorded.
    List<Broadcast> reached = broadcasts("exo.agenda.event.capacity.reached");
    assertEquals(2, reached.size());
    // The series reports first with its first date as data; the cancelled date then reports from
    // its own row with its own occurrence id.
    assertEquals(seriesId, reached.get(0).source());
    assertEquals(dates.get(0), reached.get(0).data());
    assertEquals(cancelledId, reached.get(1).source());
    assertEquals(dates.get(1), reached.get(1).data());
    assertNotNull(agendaEventService.getEventById(cancelledId).getCapacityReachedDate());
  }

  // The reached mark of moved dates

  @Test
  public void aMovedDateReportedThroughTheSeriesStartsTheSeriesReportOver() throws Exception {
    // Limit 1; testuser2's yes on the second date stores and fills it.
    org.welvelix.agenda.model.Event series = openSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    answerDate(seriesId, dates.get(1), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    long dateId = agendaEventService.getExceptionalOccurrenceEvent(seriesId, dates.get(1)).getId();
    // That yes was reported once, through the series.
    assertEquals(1, broadcasts("exo.agenda.event.capacity.reached").size());
    assertEquals(seriesId, broadcasts("exo.agenda.event.capacity.reached").get(0).source());
    BROADCASTS.clear();

    // Moving the date resets its answers: the series is no longer reached.
    org.welvelix.agenda.model.Event date = agendaEventService.getEventById(dateId);
    date.setStart(date.getStart().plusHours(2));
    date.setEnd(date.getEnd().plusHours(2));
    save(date, false);

    assertEquals(EventAttendeeResponse.NEEDS_ACTION, responseOf(dateId, testuser2Identity));
    assertNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    // Clearing the mark is not reported.
    assertEquals(0, broadcasts("exo.agenda.event.capacity.reached").size());

    // A new yes on the moved date is reported through the series again.
    answerDate(seriesId, dates.get(1), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // testuser3 holds the seat the reset freed.
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(dateId, testuser3Identity));
    assertEquals(1, broadcasts("exo.agenda.event.capacity.reached").size());
    assertEquals(seriesId, broadcasts("exo.agenda.event.capacity.reached").get(0).source());
  }

  @Test
  public void aMovedDateWithALimitOfItsOwnLeavesTheSeriesMark() throws Exception {
    // Limit 1; the second date is stored and given its own limit of 2.
    org.welvelix.agenda.model.Event series = openSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    long dateId = agendaEventService.saveEventExceptionalOccurrence(seriesId, dates.get(1)).getId();
    patch(dateId, CAPACITY, "2");
    // testuser2 fills the first date, which marks the series; testuser3's yes leaves the second
    // date at 1 of 2.
    answerDate(seriesId, dates.get(0), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answerDate(seriesId, dates.get(1), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    BROADCASTS.clear();

    // The date has a limit of its own: moving it leaves the series' mark, set by the first date.
    org.welvelix.agenda.model.Event date = agendaEventService.getEventById(dateId);
    date.setStart(date.getStart().plusHours(2));
    date.setEnd(date.getEnd().plusHours(2));
    save(date, false);

    // testuser3's answer is reset by the move, while the first date, untouched, still holds
    // testuser2 in its one seat.
    assertEquals(EventAttendeeResponse.NEEDS_ACTION, responseOf(dateId, testuser3Identity));
    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    assertEquals(0, broadcasts("exo.agenda.event.capacity.reached").size());
  }

  @Test
  public void aMovedDateNobodyAnsweredStartsTheSeriesReportOver() throws Exception { // NOSONAR
    // Limit 1.
    org.welvelix.agenda.model.Event series = openSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    // testuser2 fills the first date and marks the series.
    answerDate(seriesId, dates.get(0), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());

    // A stored date nobody answered yet.
    long dateId = agendaEventService.saveEventExceptionalOccurrence(seriesId, dates.get(1)).getId();
    // Nobody holds a yes on the newly stored second date.
    assertNotEquals(EventAttendeeResponse.ACCEPTED, responseOf(dateId, testuser2Identity));
    assertNotEquals(EventAttendeeResponse.ACCEPTED, responseOf(dateId, testuser3Identity));
    BROADCASTS.clear();

    org.welvelix.agenda.model.Event date = agendaEventService.getEventById(dateId);
    date.setStart(date.getStart().plusHours(2));
    date.setEnd(date.getEnd().plusHours(2));
    save(date, false);

    // Moving the date clears the series' mark, without a report.
    assertNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    assertEquals(0, broadcasts("exo.agenda.event.capacity.reached").size());

    // A yes on the moved date is reported through the series.
    answerDate(seriesId, dates.get(1), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertEquals(1, broadcasts("exo.agenda.event.capacity.reached").size());
    assertEquals(seriesId, broadcasts("exo.agenda.event.capacity.reached").get(0).source());
  }

  @Test
  public void aYesOnADateOverHoldingTheSeriesLimitReportsTheDateOnItsOwn() throws Exception {
    // Past series with limit 1; its first date is over.
    org.welvelix.agenda.model.Event series = pastSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    BROADCASTS.clear();

    // A yes on the first date, which is over, is reported from that date.
    answerDate(seriesId, dates.get(0), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    // The answer stored a row for the date over.
    long dateOverId = agendaEventService.getExceptionalOccurrenceEvent(seriesId, dates.get(0)).getId();

    List<Broadcast> reached = broadcasts("exo.agenda.event.capacity.reached");
    // One report, whose source is the date's own row, and the mark written on that row.
    assertEquals(1, reached.size());
    assertEquals(dateOverId, reached.get(0).source());
    assertNotNull(agendaEventService.getEventById(dateOverId).getCapacityReachedDate());
    // The series itself is not marked.
    assertNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());

    // testuser2's yes was for the first date only, so testuser3 fills the dates to come.
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);

    // A second report, from the series, which is now marked.
    assertEquals(2, broadcasts("exo.agenda.event.capacity.reached").size());
    assertEquals(seriesId, broadcasts("exo.agenda.event.capacity.reached").get(1).source());
    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
  }

  @Test
  public void aDateOverMovedOnItsOwnLeavesTheSeriesMark() throws Exception {
    // Past series with limit 1.
    org.welvelix.agenda.model.Event series = pastSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    // The series is marked by a date far from the one about to be moved.
    answerDate(seriesId, dates.get(4), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());

    // The first date, over, is stored only now, after the mark.
    long dateOverId = agendaEventService.saveEventExceptionalOccurrence(seriesId, dates.get(0)).getId();
    BROADCASTS.clear();
    org.welvelix.agenda.model.Event dateOver = agendaEventService.getEventById(dateOverId);
    // Moved two hours later, it is still over.
    dateOver.setStart(dateOver.getStart().plusHours(2));
    dateOver.setEnd(dateOver.getEnd().plusHours(2));
    save(dateOver, false);

    // The series stays marked, and reports nothing again.
    assertNotNull(agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    // testuser3's yes fills another date to come, but the series is already marked, so nothing is
    // reported.
    answerDate(seriesId, dates.get(5), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertTrue(broadcasts("exo.agenda.event.capacity.reached").isEmpty());
  }

  @Test
  public void aDateSavedOnItsOwnForTheFirstTimeKeepsItsAnswersAndTheSeriesReport() throws Exception { // NOSONAR
    // Three dates sixty days ahead with limit 1.
    org.welvelix.agenda.model.Event series = openSeries(LocalDate.now().plusDays(60), 3, 1,
                                                           testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    // testuser2 takes the seat on the first date; testuser3's series yes is accepted on the other
    // two and waits on the first.
    answerDate(seriesId, dates.get(0), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertEquals(EventAttendeeResponse.ACCEPTED, responseAt(seriesId, dates.get(1), testuser3Identity));
    // The mark written when a date was first filled, kept to compare after the save.
    ZonedDateTime reported = agendaEventService.getEventById(seriesId).getCapacityReachedDate();
    assertNotNull(reported);
    // The second date has no row of its own yet.
    assertNull(agendaEventService.getExceptionalOccurrenceEvent(seriesId, dates.get(1)));
    BROADCASTS.clear();

    // The second date as the series gives it.
    org.welvelix.agenda.model.Event date = agendaEventService.getEventOccurrence(seriesId,
                                                                                     dates.get(1),
                                                                                     ZoneOffset.UTC,
                                                                                     id(testuser1Identity));
    // Id 0 and a title of its own: createAlone stores the date as a row.
    date.setId(0L);
    date.setSummary("A title of its own");
    long savedId = createAlone(date);

    // The date keeps the limit and the answer, and the series its mark, without a new report.
    assertEquals(1, capacityOf(savedId));
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(savedId, testuser3Identity));
    // The mark holds the same instant as before the save.
    assertEquals(reported, agendaEventService.getEventById(seriesId).getCapacityReachedDate());
    assertEquals(0, broadcasts("exo.agenda.event.capacity.reached").size());
  }

  @Test
  public void aDateClosedAloneByAManagerKeepsItsSeatsAndConfirmsItsWaitingList() throws Exception { // NOSONAR
    // A manager closing one date alone keeps its seats and confirms its waiting answers, while
    // the other dates of the series are left as they are.
    spaceService.setManager(space, testuser2Identity.getRemoteId(), true);
    // Limit 1; the answer order below decides who holds the seats.
    org.welvelix.agenda.model.Event series = openSeries(1, testuser3Identity, testuser2Identity,
                                                           testuser4Identity);
    long seriesId = series.getId();
    // testuser3 answers first and takes the seat on every date; testuser2 and testuser4 then wait.
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser4Identity, EventAttendeeResponse.ACCEPTED);

    ZonedDateTime closedDate = occurrenceIds(series).get(1);
    ZonedDateTime nextDate = occurrenceIds(series).get(2);
    // The manager waits on the date, like testuser4.
    assertEquals(EventAttendeeResponse.WAITING, responseAt(seriesId, closedDate, testuser2Identity));
    assertEquals(EventAttendeeResponse.WAITING, responseAt(seriesId, closedDate, testuser4Identity));

    // Without confirmation the closing is refused and writes nothing.
    assertCode("agenda.capacity.closeNeedsConfirmation",
               assertThrows(IllegalArgumentException.class,
                            () -> closeAlone(seriesId, closedDate, testuser2Identity, false)));
    assertNull(agendaEventService.getExceptionalOccurrenceEvent(seriesId, closedDate));
    assertEquals(EventAttendeeResponse.WAITING, responseAt(seriesId, closedDate, testuser2Identity));

    // Confirmed, the closing goes through: the date is closed, keeps the series' creator, and
    // every waiting answer on it is confirmed.
    long dateId = closeAlone(seriesId, closedDate, testuser2Identity, true);
    org.welvelix.agenda.model.Event date = agendaEventService.getEventById(dateId);
    // The row keeps testuser1 as creator although testuser2 saved it.
    assertEquals(id(testuser1Identity), date.getCreatorId());
    // Not open, whether stored as false or as null.
    assertNotEquals(Boolean.TRUE, date.getOpen());
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(dateId, testuser3Identity));
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(dateId, testuser2Identity));
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(dateId, testuser4Identity));

    // The next date of the series is untouched.
    assertEquals(EventAttendeeResponse.WAITING, responseAt(seriesId, nextDate, testuser2Identity));
    assertEquals(EventAttendeeResponse.WAITING, responseAt(seriesId, nextDate, testuser4Identity));
  }

  @Test
  public void anAllDayDateSavedAloneWestOfUtcKeepsItsAnswersOnItsDay() throws Exception { // NOSONAR
    // New York, sixty days ahead.
    ZoneId newYork = ZoneId.of("America/New_York");
    LocalDate firstDay = LocalDate.now(newYork).plusDays(60);
    // Four one-day all-day dates with limit 2; the series starts at UTC midnight of firstDay with
    // New York as its zone.
    org.welvelix.agenda.model.Event series = openAllDaySeries(firstDay, newYork, 1, 2,
                                                                  testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    // testuser2's yes covers every date; testuser3 has not answered.
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    ZonedDateTime secondDate = occurrenceIds(series).get(1);

    LocalDate secondDay = firstDay.plusDays(1);
    // The second date saved alone as an all-day row on secondDay.
    long dateId = createAlone(allDayDateOf(series, secondDate, secondDay, secondDay));

    // The date keeps its day and the answers given for it, and its row when saved again.
    assertEquals(secondDay, agendaEventService.getEventById(dateId).getOccurrence().getId().toLocalDate());
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(dateId, testuser2Identity));
    assertEquals(EventAttendeeResponse.NEEDS_ACTION, responseOf(dateId, testuser3Identity));
    // Saving the same date again returns the same row id, not a second row.
    assertEquals(dateId, createAlone(allDayDateOf(series, secondDate, secondDay, secondDay)));
  }

  @Test
  public void aRaisedSeriesLimitReportsNoPromotionFromACancelledDate() throws Exception { // NOSONAR
    // Limit 1; testuser3 waits on every date.
    org.welvelix.agenda.model.Event series = openSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // The first date is stored and cancelled; testuser3 still waits there.
    long dateId = cancelDate(seriesId, dates.get(0));
    assertEquals(EventAttendeeResponse.WAITING, responseOf(dateId, testuser3Identity));
    BROADCASTS.clear();

    // The promotion is reported from the first date that is not cancelled.
    patchAll(seriesId, CAPACITY, "2");

    // One promotion broadcast for the raised limit.
    EventAttendeePromotion promotion = onlyPromotion();
    // Reported from the series, starting at the second date, the first one not cancelled;
    // otherDates counts the dates after it, here only the third, giving 1.
    assertEquals(seriesId, promotion.attendee().getEventId());
    assertEquals(dates.get(1), promotion.attendee().getFromOccurrenceId());
    assertEquals(1, promotion.otherDates());
  }

  @Test
  public void aPromotionIsNotReportedFromACancelledFirstDate() throws Exception {
    // Limit 1; testuser3 waits on every date.
    org.welvelix.agenda.model.Event series = openSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    long dateId = cancelDate(seriesId, dates.get(0));
    assertEquals(EventAttendeeResponse.WAITING, responseOf(dateId, testuser3Identity));
    BROADCASTS.clear();

    // testuser2's decline frees the seat on every date, and testuser3 is promoted.
    answer(seriesId, testuser2Identity, EventAttendeeResponse.DECLINED);

    // The cancelled first date is skipped: the promotion is reported from the second.
    EventAttendeePromotion promotion = onlyPromotion();
    assertEquals(id(testuser3Identity), promotion.attendee().getIdentityId());
    assertEquals("reported from the series", seriesId, promotion.attendee().getEventId());
    assertEquals(dates.get(1), promotion.attendee().getFromOccurrenceId());
    assertEquals("the last date, the cancelled one not counted", 1, promotion.otherDates());
    // The series has a count of three, and the promotion is not flagged open-ended.
    assertFalse(promotion.openEnded());
  }

  @Test
  public void aCancelledDateIsNotCountedAmongTheOtherDatesPromoted() throws Exception {
    // This time the second date is the cancelled one.
    org.welvelix.agenda.model.Event series = openSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    long dateId = cancelDate(seriesId, dates.get(1));
    assertEquals(EventAttendeeResponse.WAITING, responseOf(dateId, testuser3Identity));
    BROADCASTS.clear();

    answer(seriesId, testuser2Identity, EventAttendeeResponse.DECLINED);

    EventAttendeePromotion promotion = onlyPromotion();
    assertEquals(seriesId, promotion.attendee().getEventId());
    // Reported from the first date; of the two later dates only the third is counted.
    assertEquals(dates.get(0), promotion.attendee().getFromOccurrenceId());
    assertEquals("the last date, the cancelled one not counted", 1, promotion.otherDates());
  }

  @Test
  public void aPromotionIsNotReportedFromACancelledSeries() throws Exception { // NOSONAR
    // Limit 1; testuser3 waits on every date.
    org.welvelix.agenda.model.Event series = openSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // The second date is stored before the series is cancelled.
    long dateId = agendaEventService.saveEventExceptionalOccurrence(seriesId, dates.get(1)).getId();
    patch(seriesId, "status", EventStatus.CANCELLED.name());
    // The stored date stays confirmed when the series is cancelled.
    assertEquals(EventStatus.CONFIRMED, agendaEventService.getEventById(dateId).getStatus());
    assertEquals(EventAttendeeResponse.WAITING, responseOf(dateId, testuser3Identity));
    BROADCASTS.clear();

    answer(seriesId, testuser2Identity, EventAttendeeResponse.DECLINED);

    // Only the date still confirmed reports; the dates of the cancelled series are not counted.
    EventAttendeePromotion promotion = onlyPromotion();
    assertEquals(id(testuser3Identity), promotion.attendee().getIdentityId());
    assertEquals("reported from the date still confirmed", dateId, promotion.attendee().getEventId());
    assertEquals("the dates of the cancelled series not counted", 0, promotion.otherDates());
  }

  @Test
  public void aPromotionOnACancelledEventIsNotReported() throws Exception {
    // Limit 1 with testuser3 waiting; the event is then cancelled.
    long eventId = openEvent(1, testuser2Identity, testuser3Identity).getId();
    answer(eventId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(eventId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // Cancelling leaves testuser3's answer waiting.
    patch(eventId, "status", EventStatus.CANCELLED.name());
    assertEquals(EventAttendeeResponse.WAITING, responseOf(eventId, testuser3Identity));
    BROADCASTS.clear();

    // The decline frees the seat.
    answer(eventId, testuser2Identity, EventAttendeeResponse.DECLINED);

    // Nobody is reported promoted on a cancelled event.
    assertEquals(List.of(), promotedIdentities());
  }

  @Test
  public void aPromotionIsReportedFromTheDateThatStartsFirstNotFromADateMovedLater() throws Exception {
    // Five dates sixty days ahead with limit 1.
    org.welvelix.agenda.model.Event series = openSeries(LocalDate.now().plusDays(60), 5, 1,
                                                           testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    // The first date moves after the fourth.
    long rowId = moveDate(seriesId, dates.get(0), dates.get(3).plusHours(5));
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // testuser3 waits on the moved row too.
    assertEquals(EventAttendeeResponse.WAITING, responseOf(rowId, testuser3Identity));
    BROADCASTS.clear();

    // testuser2's decline frees the seat on every date; testuser3 is promoted on all of them,
    // reported once.
    answer(seriesId, testuser2Identity, EventAttendeeResponse.DECLINED);

    // The second date now starts first: the promotion is reported from it.
    EventAttendeePromotion promotion = onlyPromotion();
    assertEquals("reported from the series", seriesId, promotion.attendee().getEventId());
    assertEquals(dates.get(1), promotion.attendee().getFromOccurrenceId());
    assertEquals("the three later dates of the series and the date moved", 4, promotion.otherDates());
  }

  @Test
  public void aPromotionIsReportedFromADateMovedBeforeTheOthers() throws Exception { // NOSONAR
    // Five dates sixty days ahead with limit 1.
    org.welvelix.agenda.model.Event series = openSeries(LocalDate.now().plusDays(60), 5, 1,
                                                           testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    // The fifth date moves five hours before the first.
    long rowId = moveDate(seriesId, dates.get(4), dates.get(0).minusHours(5));
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertEquals(EventAttendeeResponse.WAITING, responseOf(rowId, testuser3Identity));
    BROADCASTS.clear();

    answer(seriesId, testuser2Identity, EventAttendeeResponse.DECLINED);

    // The last date, moved before the first, now starts first: the promotion is reported from it.
    EventAttendeePromotion promotion = onlyPromotion();
    assertEquals("reported from the date moved", rowId, promotion.attendee().getEventId());
    assertEquals("the four dates of the series", 4, promotion.otherDates());
  }

  @Test
  public void aDateMadeAllDayIsOrderedAtTheStartOfItsDayInTheSeriesZone() throws Exception { // NOSONAR
    // The last date, made all-day on the second day, starts at that day's midnight in Phoenix,
    // after the first date's evening.
    ZoneId phoenix = ZoneId.of("America/Phoenix");
    // 20:00 in Phoenix sixty days ahead: five timed dates with limit 1.
    ZonedDateTime start = LocalDate.now(phoenix).plusDays(60).atTime(20, 0).atZone(phoenix);
    org.welvelix.agenda.model.Event series = openSeries(start, false, 5, 1,
                                                           testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    LocalDate secondDay = start.toLocalDate().plusDays(1);
    // The fifth date becomes all-day on the second day, starting at midnight Phoenix time, four
    // hours after the first date. Read at midnight UTC instead, it would start at 17:00 Phoenix
    // time on the first day and come first.
    long rowId = moveDate(seriesId, dates.get(4), secondDay.atStartOfDay(phoenix), true);
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertEquals(EventAttendeeResponse.WAITING, responseOf(rowId, testuser3Identity));
    BROADCASTS.clear();

    answer(seriesId, testuser2Identity, EventAttendeeResponse.DECLINED);

    // The promotion is reported from the first date, still the first.
    EventAttendeePromotion promotion = onlyPromotion();
    assertEquals("reported from the series", seriesId, promotion.attendee().getEventId());
    assertEquals(dates.get(0), promotion.attendee().getFromOccurrenceId());
    assertEquals(4, promotion.otherDates());
  }

  @Test
  public void anAllDayDateIsOrderedAtTheStartOfItsDayInTheSeriesZone() throws Exception { // NOSONAR
    // The first date, moved to five o'clock of the second day, comes after the second date,
    // which starts at that day's midnight in Tokyo.
    ZoneId tokyo = ZoneId.of("Asia/Tokyo");
    // Midnight in Tokyo sixty days ahead: five all-day dates with limit 1.
    ZonedDateTime start = LocalDate.now(tokyo).plusDays(60).atStartOfDay(tokyo);
    org.welvelix.agenda.model.Event series = openSeries(start, true, 5, 1,
                                                           testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    LocalDate secondDay = start.toLocalDate().plusDays(1);
    // The first date moves to 05:00 of the second day. The second date starts at that day's
    // midnight in Tokyo, five hours earlier; read at midnight UTC instead it would start at 09:00
    // Tokyo time, after the moved date.
    long rowId = moveDate(seriesId, dates.get(0), secondDay.atTime(5, 0).atZone(tokyo));
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertEquals(EventAttendeeResponse.WAITING, responseOf(rowId, testuser3Identity));
    BROADCASTS.clear();

    answer(seriesId, testuser2Identity, EventAttendeeResponse.DECLINED);

    EventAttendeePromotion promotion = onlyPromotion();
    assertEquals("reported from the series", seriesId, promotion.attendee().getEventId());
    assertEquals(dates.get(1), promotion.attendee().getFromOccurrenceId());
    assertEquals(4, promotion.otherDates());
  }

  @Test
  public void aLegacyAllDayRowIsOrderedAtItsDateInTheSeriesZone() throws Exception { // NOSONAR
    // Five all-day dates in Tokyo with limit 1.
    ZoneId tokyo = ZoneId.of("Asia/Tokyo");
    ZonedDateTime start = LocalDate.now(tokyo).plusDays(60).atStartOfDay(tokyo);
    org.welvelix.agenda.model.Event series = openSeries(start, true, 5, 1,
                                                           testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    // A row of the second date, written directly through the storage.
    long legacyRowId = legacyRow(series, dates.get(1).toLocalDate().atStartOfDay(tokyo),
                                 testuser2Identity, testuser3Identity);
    // The first date, made timed at 10 a.m. of its day.
    long movedRowId = moveDate(seriesId, dates.get(0), start.toLocalDate().atTime(10, 0).atZone(tokyo));
    // testuser2 holds the seat on every date, including both stored rows.
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // testuser3 waits on both stored rows.
    assertEquals(EventAttendeeResponse.WAITING, responseOf(legacyRowId, testuser3Identity));
    assertEquals(EventAttendeeResponse.WAITING, responseOf(movedRowId, testuser3Identity));
    BROADCASTS.clear();

    // The decline frees the seat.
    answer(seriesId, testuser2Identity, EventAttendeeResponse.DECLINED);

    // The first date still comes before the row of the second: the promotion is reported from it.
    EventAttendeePromotion promotion = onlyPromotion();
    // The legacy row's id is midnight of the second day in Tokyo, stored as 15:00 of the first day
    // in UTC. Taken as the start of that UTC day in Tokyo, it would start at midnight of the first
    // day, before the moved first date at 10:00; it is ordered at the second day in Tokyo instead.
    assertEquals("reported from the first date, made timed", movedRowId, promotion.attendee().getEventId());
    assertEquals("the legacy row and the three dates of the series", 4, promotion.otherDates());
  }

  @Test
  public void aLegacyAllDayRowInAZoneOfItsOwnIsOrderedAtItsDateInTheSeriesZone() throws Exception { // NOSONAR
    // The row of the second date is given a zone of its own, and is still ordered by its day in
    // the zone of the series.
    ZoneId tokyo = ZoneId.of("Asia/Tokyo");
    ZonedDateTime start = LocalDate.now(tokyo).plusDays(60).atStartOfDay(tokyo);
    org.welvelix.agenda.model.Event series = openSeries(start, true, 5, 1,
                                                           testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    long legacyRowId = legacyRow(series, dates.get(1).toLocalDate().atStartOfDay(tokyo),
                                 testuser2Identity, testuser3Identity);
    // Patching the row's zone to Paris does not mark its dates as changed, as the next line
    // checks.
    patch(legacyRowId, "timeZoneId", "Europe/Paris");
    assertFalse(agendaEventService.getEventById(legacyRowId).getOccurrence().isDatesModified());
    // The first date becomes timed at 10:00 of its day in Tokyo.
    long movedRowId = moveDate(seriesId, dates.get(0), start.toLocalDate().atTime(10, 0).atZone(tokyo));
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    assertEquals(EventAttendeeResponse.WAITING, responseOf(legacyRowId, testuser3Identity));
    BROADCASTS.clear();

    answer(seriesId, testuser2Identity, EventAttendeeResponse.DECLINED);

    // Read in Paris, the row's UTC instant falls on the first day, whose Paris midnight is 07:00
    // or 08:00 in Tokyo, before 10:00; the row is still ordered by its Tokyo day and comes after
    // the moved first date.
    EventAttendeePromotion promotion = onlyPromotion();
    assertEquals("reported from the first date, made timed", movedRowId, promotion.attendee().getEventId());
    assertEquals(4, promotion.otherDates());
  }

  @Test
  public void theFirstDateLeftWaitingIsTheOneThatStartsFirstNotADateMovedLater() throws Exception { // NOSONAR
    // The first date left waiting is the one that starts first, not the first of the rule.
    org.welvelix.agenda.model.Event series = openSeries(LocalDate.now().plusDays(60), 5, 1,
                                                           testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    // The first date moves five hours after the fourth.
    long movedRowId = moveDate(seriesId, dates.get(0), dates.get(3).plusHours(5));
    // testuser2 holds the seat on every date.
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);

    // The five-argument sendEventResponse with a null date answers the whole series and returns an
    // outcome.
    EventResponseOutcome outcome = agendaEventAttendeeService
                                                             .sendEventResponse(seriesId, null,
                                                                                id(testuser3Identity),
                                                                                EventAttendeeResponse.ACCEPTED,
                                                                                true);

    // testuser3 waits on every date, the moved one included; by start time the first of them is
    // the second date.
    assertEquals(EventAttendeeResponse.WAITING, responseOf(movedRowId, testuser3Identity));
    assertEquals(dates.get(1), outcome.firstWaitingOccurrenceId());
  }

  @Test
  public void theFirstDateLeftWaitingIsADateMovedBeforeTheOthers() throws Exception { // NOSONAR
    org.welvelix.agenda.model.Event series = openSeries(LocalDate.now().plusDays(60), 5, 1,
                                                           testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    // The fifth date moves five hours before the first.
    moveDate(seriesId, dates.get(4), dates.get(0).minusHours(5));
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);

    EventResponseOutcome outcome = agendaEventAttendeeService
                                                             .sendEventResponse(seriesId, null,
                                                                                id(testuser3Identity),
                                                                                EventAttendeeResponse.ACCEPTED,
                                                                                true);

    // The moved date is named by its original occurrence id, dates.get(4), although it now starts
    // first.
    assertEquals(dates.get(4), outcome.firstWaitingOccurrenceId());
  }

  @Test
  public void theFirstDateLeftWaitingAmongStoredDatesIsTheOneThatStartsFirst() throws Exception {
    org.welvelix.agenda.model.Event series = openSeries(LocalDate.now().plusDays(60), 5, 1,
                                                           testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    // The first date moves after the fourth; the second is stored as a row without moving.
    moveDate(seriesId, dates.get(0), dates.get(3).plusHours(5));
    agendaEventService.saveEventExceptionalOccurrence(seriesId, dates.get(1));
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);

    EventResponseOutcome outcome = agendaEventAttendeeService
                                                             .sendEventResponse(seriesId, null,
                                                                                id(testuser3Identity),
                                                                                EventAttendeeResponse.ACCEPTED,
                                                                                true);

    // The stored, unmoved second date starts first.
    assertEquals(dates.get(1), outcome.firstWaitingOccurrenceId());
  }

  @Test
  public void theFirstDateLeftWaitingOnAnAllDaySeriesIsOrderedAtTheStartOfItsDay() throws Exception { // NOSONAR
    ZoneId tokyo = ZoneId.of("Asia/Tokyo");
    ZonedDateTime start = LocalDate.now(tokyo).plusDays(60).atStartOfDay(tokyo);
    org.welvelix.agenda.model.Event series = openSeries(start, true, 5, 1,
                                                           testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    // The first date moves to 05:00 of the next day, after that day's midnight in Tokyo where the
    // second date starts.
    moveDate(seriesId, dates.get(0), start.toLocalDate().plusDays(1).atTime(5, 0).atZone(tokyo));
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);

    EventResponseOutcome outcome = agendaEventAttendeeService
                                                             .sendEventResponse(seriesId, null,
                                                                                id(testuser3Identity),
                                                                                EventAttendeeResponse.ACCEPTED,
                                                                                true);

    assertEquals(dates.get(1), outcome.firstWaitingOccurrenceId());
  }

  @Test
  public void theFirstDateLeftWaitingOnAnAllDaySeriesIsOrderedAtTheStartOfItsDayWestOfUtc() throws Exception {
    ZoneId newYork = ZoneId.of("America/New_York");
    // Midnight in New York sixty days ahead, all-day.
    ZonedDateTime start = LocalDate.now(newYork).plusDays(60).atStartOfDay(newYork);
    org.welvelix.agenda.model.Event series = openSeries(start, true, 5, 1,
                                                           testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    // The first date moves to 22:00 of its own day. The second date starts at the next New York
    // midnight, two hours later; read at midnight UTC it would start at 19:00 or 20:00 New York
    // time and come first.
    moveDate(seriesId, dates.get(0), start.toLocalDate().atTime(22, 0).atZone(newYork));
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);

    EventResponseOutcome outcome = agendaEventAttendeeService
                                                             .sendEventResponse(seriesId, null,
                                                                                id(testuser3Identity),
                                                                                EventAttendeeResponse.ACCEPTED,
                                                                                true);

    assertEquals(dates.get(0), outcome.firstWaitingOccurrenceId());
  }

  @Test
  public void theFirstDateLeftWaitingIsAStoredDateWhenEveryDateOfTheSeriesHasASeat() throws Exception {
    // Five dates with limit 1.
    org.welvelix.agenda.model.Event series = openSeries(LocalDate.now().plusDays(60), 5, 1,
                                                           testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    // Only the stored second date holds a yes.
    long dateId = agendaEventService.saveEventExceptionalOccurrence(seriesId, dates.get(1)).getId();
    // testuser2's yes on that date alone fills it.
    answerDate(seriesId, dates.get(1), testuser2Identity, EventAttendeeResponse.ACCEPTED);

    // testuser3's yes to the series finds a seat on every date but the stored second one.
    EventResponseOutcome outcome = agendaEventAttendeeService
                                                             .sendEventResponse(seriesId, null,
                                                                                id(testuser3Identity),
                                                                                EventAttendeeResponse.ACCEPTED,
                                                                                true);

    // The answer is accepted and waits on the stored date only, which is the one named.
    assertEquals(EventAttendeeResponse.ACCEPTED, outcome.response());
    assertEquals(EventAttendeeResponse.WAITING, responseOf(dateId, testuser3Identity));
    assertEquals(dates.get(1), outcome.firstWaitingOccurrenceId());
  }

  @Test
  public void theFirstDateAnUpcomingAnswerLeavesWaitingIsTheOneThatStartsFirst() throws Exception { // NOSONAR
    org.welvelix.agenda.model.Event series = openSeries(LocalDate.now().plusDays(60), 5, 1,
                                                           testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    moveDate(seriesId, dates.get(0), dates.get(3).plusHours(5));
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);

    // Answered from the first date on, which moved after the fourth: the second date starts first.
    EventResponseOutcome outcome = agendaEventAttendeeService
                                                             .sendUpcomingEventResponse(seriesId,
                                                                                        dates.get(0),
                                                                                        id(testuser3Identity),
                                                                                        EventAttendeeResponse.ACCEPTED,
                                                                                        true);

    assertEquals(dates.get(1), outcome.firstWaitingOccurrenceId());
  }

  @Test
  public void theFirstDateAnUpcomingAnswerLeavesWaitingIsAStoredDateWhenEveryDateOfTheSeriesHasASeat() // NOSONAR
          throws Exception {
    org.welvelix.agenda.model.Event series = openSeries(LocalDate.now().plusDays(60), 5, 1,
                                                           testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    // The third date is stored, then filled by testuser2's yes.
    long dateId = agendaEventService.saveEventExceptionalOccurrence(seriesId, dates.get(2)).getId();
    answerDate(seriesId, dates.get(2), testuser2Identity, EventAttendeeResponse.ACCEPTED);

    EventResponseOutcome outcome = agendaEventAttendeeService
                                                             .sendUpcomingEventResponse(seriesId,
                                                                                        dates.get(1),
                                                                                        id(testuser3Identity),
                                                                                        EventAttendeeResponse.ACCEPTED,
                                                                                        true);

    // The answer is accepted and waits on the stored third date only, which is the one named.
    assertEquals(EventAttendeeResponse.ACCEPTED, outcome.response());
    assertEquals(EventAttendeeResponse.WAITING, responseOf(dateId, testuser3Identity));
    assertEquals(dates.get(2), outcome.firstWaitingOccurrenceId());
  }

  @Test
  public void theFirstDateAnUpcomingAnswerLeavesWaitingIsADateMovedBeforeTheOthers() throws Exception { // NOSONAR
    org.welvelix.agenda.model.Event series = openSeries(LocalDate.now().plusDays(60), 5, 1,
                                                           testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    // The fifth date moves five hours before the second, between the first and the second.
    long movedRowId = moveDate(seriesId, dates.get(4), dates.get(1).minusHours(5));
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);

    // Answered from the second date on: the moved fifth date is among the dates covered and starts
    // before the second.
    EventResponseOutcome outcome = agendaEventAttendeeService
                                                             .sendUpcomingEventResponse(seriesId,
                                                                                        dates.get(1),
                                                                                        id(testuser3Identity),
                                                                                        EventAttendeeResponse.ACCEPTED,
                                                                                        true);

    assertEquals(EventAttendeeResponse.WAITING, responseOf(movedRowId, testuser3Identity));
    assertEquals(dates.get(4), outcome.firstWaitingOccurrenceId());
  }

  @Test
  public void theFirstDateLeftWaitingIsTheOneThatStartsFirstOnTheSameDay() throws Exception { // NOSONAR
    // 09:00 UTC sixty days ahead.
    ZonedDateTime start = LocalDate.now().plusDays(60).atTime(9, 0).atZone(ZoneOffset.UTC);
    // Five hourly dates with limit 1: 09:00, 10:00, 11:00, 12:00 and 13:00.
    org.welvelix.agenda.model.Event series = openHourlySeries(start, 5, 1, testuser2Identity,
                                                                 testuser3Identity);
    long seriesId = series.getId();
    List<ZonedDateTime> dates = occurrenceIds(series);
    assertEquals(start.plusHours(1), dates.get(1));
    // The first date moves to half past eleven, after the second, on the same day.
    moveDate(seriesId, dates.get(0), start.plusHours(2).plusMinutes(30));
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);

    EventResponseOutcome outcome = agendaEventAttendeeService
                                                             .sendEventResponse(seriesId, null,
                                                                                id(testuser3Identity),
                                                                                EventAttendeeResponse.ACCEPTED,
                                                                                true);

    // The dates are ordered by their start time, not only by their day.
    assertEquals(dates.get(1), outcome.firstWaitingOccurrenceId());
  }

  // Closing a series with a stored date

  @Test
  public void closingASeriesCountsTheWaitingListsOfItsDates() throws Exception {
    // Limit 1; testuser3 waits on the stored first date.
    org.welvelix.agenda.model.Event series = openSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    ZonedDateTime firstDate = occurrenceIds(series).get(0);
    answerDate(seriesId, firstDate, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answerDate(seriesId, firstDate, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    long dateId = agendaEventService.getExceptionalOccurrenceEvent(seriesId, firstDate).getId();

    // The stored date has a waiting answer: closing the series needs a confirmation.
    assertCode("agenda.capacity.closeNeedsConfirmation",
               assertThrows(IllegalArgumentException.class, () -> patchAll(seriesId, "open", "false")));
    // The refusal left the stored date open.
    assertEquals(Boolean.TRUE, agendaEventService.getEventById(dateId).getOpen());

    // The first flag writes to all dates and the third confirms the closing, as patchAll and
    // patchConfirmed show.
    agendaEventService.updateEventFields(seriesId, getFields("open", "false"), true, false, true,
                                         id(testuser1Identity));

    assertEquals(Boolean.FALSE, agendaEventService.getEventById(dateId).getOpen());
    // The closing reaches the stored date: no limit left, and testuser3 promoted there.
    assertEquals(0, capacityOf(dateId));
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(dateId, testuser3Identity));
  }

  // Dates saved on their own

  @Test
  public void aDateMovedByItsFirstSaveAloneDecidesItsSeatsAtItsOwnDates() throws Exception { // NOSONAR
    // The first date of the series is moved by the save that creates its row.
    org.welvelix.agenda.model.Event series = pastSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    // The first date, which is over, as the series gives it.
    org.welvelix.agenda.model.Event date = agendaEventService
                                                                .getEventOccurrence(seriesId,
                                                                                    occurrenceIds(series).get(0),
                                                                                    ZoneOffset.UTC,
                                                                                    id(testuser1Identity));
    // Id 0, then eight days later: the row is created already moved, into days still to come.
    date.setId(0L);
    date.setStart(date.getStart().plusDays(8));
    date.setEnd(date.getEnd().plusDays(8));

    long dateId = createAlone(date);

    // The creating save marked its dates as changed.
    assertTrue(agendaEventService.getEventById(dateId).getOccurrence().isDatesModified());
    // Answers to the series reach the row, now counted as a date to come.
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // Moved to a day to come, the date keeps its limit of one seat.
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(dateId, testuser2Identity));
    assertEquals(EventAttendeeResponse.WAITING, responseOf(dateId, testuser3Identity));
  }

  @Test
  public void aDateSavedAloneAtItsSeriesDatesIsNotMarkedMoved() throws Exception {
    // Limit 1 with one attendee.
    org.welvelix.agenda.model.Event series = openSeries(1, testuser2Identity);
    org.welvelix.agenda.model.Event date = agendaEventService
                                                                .getEventOccurrence(series.getId(),
                                                                                    occurrenceIds(series).get(1),
                                                                                    ZoneOffset.UTC,
                                                                                    id(testuser1Identity));
    date.setId(0L);
    // Only the title changes; the start and end are those the series gives.
    date.setSummary("The second date, named");

    long dateId = createAlone(date);

    assertFalse(agendaEventService.getEventById(dateId).getOccurrence().isDatesModified());
  }

  @Test
  public void aDateSavedAloneAtItsSeriesDatesOnAnotherUtcDayIsNotMarkedMoved() throws Exception {
    // In both zones, the dates of the series fall on another day in UTC than in their own zone.
    LocalDate day = LocalDate.now().plusDays(60);
    for (ZonedDateTime start : List.of(day.atTime(8,
                                                  30).atZone(ZoneId.of("Asia/Tokyo")), // the evening before in UTC
                                       day.atTime(20,
                                                  30).atZone(ZoneId.of("America/New_York")))) { // the next day in UTC
      // Three timed dates from that start in its own zone, limit 1.
      org.welvelix.agenda.model.Event series = openSeries(start, false, 3, 1, testuser2Identity);
      org.welvelix.agenda.model.Event date = agendaEventService
                                                                  .getEventOccurrence(series.getId(),
                                                                                      occurrenceIds(series).get(1),
                                                                                      ZoneOffset.UTC,
                                                                                      id(testuser1Identity));
      date.setId(0L);
      date.setSummary("The second date, named");

      long dateId = createAlone(date);

      // The zone id labels which case failed.
      assertFalse(start.getZone().getId(),
                  agendaEventService.getEventById(dateId).getOccurrence().isDatesModified());
    }
  }

  @Test
  public void aDateMovedByItsFirstSaveAloneOnADayTheRuleDoesNotGiveIsMarkedMoved() throws Exception { // NOSONAR
    // A date posted under a day the rule does not give, and saved on yet another day, is marked moved.
    org.welvelix.agenda.model.Event series = pastSeries(1, testuser2Identity, testuser3Identity);
    long seriesId = series.getId();
    ZonedDateTime firstDate = occurrenceIds(series).get(0);

    // A row built by hand from the series rather than read from the rule.
    org.welvelix.agenda.model.Event date = agendaEventService.getEventById(seriesId).clone();
    date.setId(0L);
    date.setParentId(seriesId);
    date.setRecurrence(null);
    // An occurrence id five days before the first date, which the rule does not give.
    date.setOccurrence(new EventOccurrence(firstDate.minusDays(5)));
    // Saved eight days after the first date, on another day than its occurrence id.
    date.setStart(firstDate.plusDays(8));
    date.setEnd(firstDate.plusDays(8).plusHours(1));

    long dateId = createAlone(date);

    assertTrue(agendaEventService.getEventById(dateId).getOccurrence().isDatesModified());
    answer(seriesId, testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(seriesId, testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // The one seat of the date goes to the yes given first.
    assertEquals(EventAttendeeResponse.ACCEPTED, responseOf(dateId, testuser2Identity));
    assertEquals(EventAttendeeResponse.WAITING, responseOf(dateId, testuser3Identity));
  }

  @Test
  public void aDatePostedWhereAnUnmarkedRowIsReadUnderAnIdentifierTheRuleDoesNotGiveIsNotMarkedMoved() // NOSONAR
          throws Exception {
    // A date posted at its own identifier, on a day the rule does not give, is not marked moved.
    org.welvelix.agenda.model.Event daily = pastSeries(1, testuser2Identity);
    // Five days before the first date: a day the rule does not give.
    ZonedDateTime dayTheRuleDoesNotGive = occurrenceIds(daily).get(0).minusDays(5);
    // Its start equals its occurrence id.
    org.welvelix.agenda.model.Event atSeriesTime = dateOf(daily, dayTheRuleDoesNotGive, dayTheRuleDoesNotGive);
    assertFalse(agendaEventService.getEventById(createAlone(atSeriesTime)).getOccurrence().isDatesModified());

    // Nor is one posted at its own identifier between two dates of an hourly series.
    org.welvelix.agenda.model.Event hourly = openHourlySeries(LocalDate.now().plusDays(60).atTime(8, 0).atZone(ZoneOffset.UTC),
                                                                  3, 1, testuser2Identity);
    // Half an hour after the first hourly date, between two dates of the rule.
    ZonedDateTime firstHourlyDate = occurrenceIds(hourly).get(0);
    ZonedDateTime betweenTwoDates = firstHourlyDate.plusMinutes(30);
    org.welvelix.agenda.model.Event atItsIdentifier = dateOf(hourly, betweenTwoDates, betweenTwoDates);
    assertFalse(agendaEventService.getEventById(createAlone(atItsIdentifier)).getOccurrence().isDatesModified());

    // Posted at another start than its identifier, it is marked moved.
    org.welvelix.agenda.model.Event elsewhere = dateOf(hourly, betweenTwoDates.plusHours(7), firstHourlyDate);
    assertTrue(agendaEventService.getEventById(createAlone(elsewhere)).getOccurrence().isDatesModified());
  }

  /**
   * Builds an unsaved date row: id 0, the series as parent, no rule, the given occurrence id and
   * start, and an end keeping the series' duration. With a series from 09:00 to 10:00 and a start
   * at 14:30, the end is 15:30.
   */
  private org.welvelix.agenda.model.Event dateOf(org.welvelix.agenda.model.Event series,
                                                    ZonedDateTime occurrenceId,
                                                    ZonedDateTime start) throws Exception {
    org.welvelix.agenda.model.Event stored = agendaEventService.getEventById(series.getId());
    org.welvelix.agenda.model.Event date = stored.clone();
    date.setId(0L);
    date.setParentId(series.getId());
    date.setRecurrence(null);
    date.setOccurrence(new EventOccurrence(occurrenceId));
    date.setStart(start);
    date.setEnd(start.plus(Duration.between(stored.getStart(), stored.getEnd())));
    return date;
  }

  @Test
  public void aDateOfAnAllDaySeriesSavedAloneIsMarkedMovedOnlyWhenItsDaysChange() throws Exception {
    // New York lies behind UTC and Tokyo ahead of it; each zone is tried with dates one and two
    // days long.
    for (ZoneId zone : Arrays.asList(ZoneId.of("America/New_York"), ZoneId.of("Asia/Tokyo"))) { // offsets before and after UTC
      for (int days = 1; days <= 2; days++) {
        // Labels a failing case, as in "Asia/Tokyo over 2".
        String where = zone.getId() + " over " + days;

        // At the days the series gives: not marked.
        org.welvelix.agenda.model.Event series = openAllDaySeries(LocalDate.now().plusDays(60), zone, days, 1,
                                                                     testuser2Identity);
        List<ZonedDateTime> dates = occurrenceIds(series);
        // The day of the first date as Utils.getSeriesDate reads it for the series.
        LocalDate itsDay = Utils.getSeriesDate(series, dates.get(0));
        // The last day is days - 1 after the first: a one-day date ends on its start day, a
        // two-day date the next day.
        long atItsDays = createAlone(allDayDateOf(series, dates.get(0), itsDay, itsDay.plusDays(days - 1)));
        assertFalse(where, agendaEventService.getEventById(atItsDays).getOccurrence().isDatesModified());

        // Rescheduled ten days later: marked.
        LocalDate tenDaysLater = Utils.getSeriesDate(series, dates.get(1)).plusDays(10);
        long moved = createAlone(allDayDateOf(series, dates.get(1), tenDaysLater, tenDaysLater.plusDays(days - 1)));
        assertTrue(where, agendaEventService.getEventById(moved).getOccurrence().isDatesModified());

        // On a day the rule does not give, at that very day: not marked.
        ZonedDateTime dayTheRuleDoesNotGive = dates.get(0).minusDays(5);
        // That day as read for the series, used as the date's own first day.
        LocalDate thatDay = Utils.getSeriesDate(series, dayTheRuleDoesNotGive);
        long allDayThere = createAlone(allDayDateOf(series, dayTheRuleDoesNotGive, thatDay, thatDay.plusDays(days - 1)));
        assertFalse(where, agendaEventService.getEventById(allDayThere).getOccurrence().isDatesModified());
      }
    }
  }

  /**
   * An all-day series of count 4 whose dates last the given number of days. Its start is midnight
   * UTC of firstDay and its end days - 1 days later, so for days 2 the dates span firstDay and the
   * day after.
   */
  private org.welvelix.agenda.model.Event openAllDaySeries(LocalDate firstDay,
                                                              ZoneId zone,
                                                              int days,
                                                              int capacity,
                                                              Identity... attendees) throws Exception {
    ZonedDateTime start = firstDay.atStartOfDay(ZoneOffset.UTC);
    org.welvelix.agenda.model.Event event = newEventInstance(start, start.plusDays(days - 1), true);
    event.setTimeZoneId(zone);
    event.getRecurrence().setUntil(null);
    event.getRecurrence().setCount(4);
    event.setCalendarId(spaceCalendar.getId());
    event.setOpen(true);
    event.setCapacity(capacity);
    return createEvent(event, id(testuser1Identity), attendees);
  }

  /**
   * Builds an unsaved all-day row for one date of the series, its days given as UTC midnights as
   * openAllDaySeries does, with the title "named".
   */
  private org.welvelix.agenda.model.Event allDayDateOf(org.welvelix.agenda.model.Event series,
                                                          ZonedDateTime occurrenceId,
                                                          LocalDate firstDay,
                                                          LocalDate lastDay) {
    org.welvelix.agenda.model.Event stored = agendaEventService.getEventById(series.getId());
    org.welvelix.agenda.model.Event date = stored.clone();
    date.setId(0L);
    date.setParentId(series.getId());
    date.setRecurrence(null);
    date.setOccurrence(new EventOccurrence(occurrenceId));
    date.setStart(firstDay.atStartOfDay(ZoneOffset.UTC));
    date.setEnd(lastDay.atStartOfDay(ZoneOffset.UTC));
    date.setSummary("named");
    return date;
  }

  @Test
  public void aDateMovedByItsFirstSaveAloneKeepsItsDatesWhenTheSeriesMoves() throws Exception {
    // A date moved on its own stays where it was put when the series moves.
    org.welvelix.agenda.model.Event series = openSeries(1, testuser2Identity);
    org.welvelix.agenda.model.Event date = agendaEventService
                                                                .getEventOccurrence(series.getId(),
                                                                                    occurrenceIds(series).get(1),
                                                                                    ZoneOffset.UTC,
                                                                                    id(testuser1Identity));
    date.setId(0L);
    // The second date, saved alone three hours later than the series gives it.
    ZonedDateTime movedStart = date.getStart().plusHours(3);
    date.setStart(movedStart);
    date.setEnd(movedStart.plusHours(1));
    long dateId = createAlone(date);

    org.welvelix.agenda.model.Event movedSeries = agendaEventService.getEventById(series.getId());
    // The series then moves one hour later.
    movedSeries.setStart(movedSeries.getStart().plusHours(1));
    movedSeries.setEnd(movedSeries.getEnd().plusHours(1));
    save(movedSeries, false);

    // Compared as instants, so the zone the start is read back in does not matter.
    assertEquals(movedStart.toInstant(), agendaEventService.getEventById(dateId).getStart().toInstant());
  }

  /**
   * Creates the row as testuser1 with no attendees, through the createEvent form that takes no
   * close confirmation, and returns its id; when the date is already stored,
   * anAllDayDateSavedAloneWestOfUtcKeepsItsAnswersOnItsDay expects the existing row's id.
   */
  private long createAlone(org.welvelix.agenda.model.Event date) throws Exception { // NOSONAR
    return agendaEventService.createEvent(date,
                                          Collections.emptyList(),
                                          null,
                                          null,
                                          null,
                                          null,
                                          false,
                                          id(testuser1Identity))
                             .getId();
  }

  /**
   * Creates a closed row for one date as the given saver: the date is read for the saver, given id
   * 0 and the open flag cleared, then posted with copies of that occurrence's attendee rows whose
   * ids and event ids are 0 while identity and answer are kept.
   */
  private long closeAlone(long seriesId, ZonedDateTime occurrenceId, Identity saver,
                          boolean confirmClose) throws Exception { // NOSONAR
    org.welvelix.agenda.model.Event date = agendaEventService.getEventOccurrence(seriesId,
                                                                                    occurrenceId,
                                                                                    ZoneOffset.UTC,
                                                                                    id(saver));
    date.setId(0L);
    date.setOpen(false);
    List<EventAttendee> posted = agendaEventAttendeeService.getEventAttendees(seriesId)
                                                           .getEventAttendees(occurrenceId)
                                                           .stream()
                                                           .map(row -> new EventAttendee(0L,
                                                                                         0L,
                                                                                         row.getIdentityId(),
                                                                                         row.getResponse()))
                                                           .collect(Collectors.toList());
    // Fails the setup here if no rows were found for the occurrence, instead of creating a closed
    // date without attendees.
    assertFalse("The date's attendees must be posted", posted.isEmpty());
    // The createEvent form whose flag before the saver is the close confirmation.
    return agendaEventService.createEvent(date,
                                          posted,
                                          null,
                                          null,
                                          null,
                                          null,
                                          false,
                                          confirmClose,
                                          id(saver))
                             .getId();
  }

  /**
   * An identity's answer at one occurrence of the series, which may exist only through the rule.
   */
  private EventAttendeeResponse responseAt(long seriesId, ZonedDateTime occurrenceId,
                                           Identity identity) throws Exception {
    return agendaEventAttendeeService.getEventResponse(seriesId, occurrenceId, id(identity));
  }

  /**
   * One timed hour sixty days ahead at a whole hour in the default zone, in the space calendar,
   * open, with no rule; it is not created here.
   */
  private org.welvelix.agenda.model.Event spaceEvent(int capacity) { // NOSONAR
    ZonedDateTime start = ZonedDateTime.now().plusDays(60).withNano(0).withSecond(0).withMinute(0);
    org.welvelix.agenda.model.Event event = newEventInstance(start, start.plusHours(1), false);
    event.setCalendarId(spaceCalendar.getId());
    event.setRecurrence(null);
    event.setOpen(true);
    event.setCapacity(capacity);
    return event;
  }

  private org.welvelix.agenda.model.Event openEvent(int capacity, Identity... attendees) throws Exception { // NOSONAR
    // Created as testuser1 with the given attendees invited.
    return createEvent(spaceEvent(capacity), id(testuser1Identity), attendees);
  }

  private org.welvelix.agenda.model.Event openSeries(int capacity, Identity... attendees) throws Exception { // NOSONAR
    // Three dates starting sixty days ahead at 09:00 UTC.
    return openSeries(LocalDate.now().plusDays(60), 3, capacity, attendees);
  }

  /**
   * A series of ten dates, the first of them three days ago.
   */
  private org.welvelix.agenda.model.Event pastSeries(int capacity, Identity... attendees) throws Exception { // NOSONAR
    // The days are counted in UTC, so the first dates are over whatever the default zone.
    return openSeries(LocalDate.now(ZoneOffset.UTC).minusDays(3), 10, capacity, attendees);
  }

  private org.welvelix.agenda.model.Event openSeries(LocalDate firstDate,
                                                        int count,
                                                        int capacity,
                                                        Identity... attendees) throws Exception {
    // Timed, at 09:00 UTC of firstDate.
    return openSeries(firstDate.atTime(9, 0).atZone(ZoneOffset.UTC), false, count, capacity, attendees);
  }

  /**
   * A series repeating every hour.
   */
  private org.welvelix.agenda.model.Event openHourlySeries(ZonedDateTime start, int count, int capacity,
                                                              Identity... attendees) throws Exception { // NOSONAR
    // One hour long; the rule repeats hourly and, with until cleared, stops at count.
    org.welvelix.agenda.model.Event event = newEventInstance(start, start.plusHours(1), false);
    event.setTimeZoneId(start.getZone());
    event.getRecurrence().setFrequency(EventRecurrenceFrequency.HOURLY);
    event.getRecurrence().setUntil(null);
    event.getRecurrence().setCount(count);
    event.setCalendarId(spaceCalendar.getId());
    event.setOpen(true);
    event.setCapacity(capacity);
    return createEvent(event, id(testuser1Identity), attendees);
  }

  /**
   * A series whose first date is at the given instant, timed or all day, in the zone of that instant.
   */
  private org.welvelix.agenda.model.Event openSeries(ZonedDateTime start, boolean allDay, int count, int capacity,
                                                        Identity... attendees) throws Exception { // NOSONAR
    // An all-day date ends on its start day, a timed one lasts an hour; the series' zone is that
    // of start.
    org.welvelix.agenda.model.Event event = newEventInstance(start, allDay ? start : start.plusHours(1), allDay);
    event.setTimeZoneId(start.getZone());
    event.getRecurrence().setUntil(null);
    event.getRecurrence().setCount(count);
    event.setCalendarId(spaceCalendar.getId());
    event.setOpen(true);
    event.setCapacity(capacity);
    return createEvent(event, id(testuser1Identity), attendees);
  }

  /**
   * Replaces the rows of an identity by one answer written directly through the storage.
   */
  private void setAnswer(long eventId, Identity identity, ZonedDateTime from, ZonedDateTime until,
                         EventAttendeeResponse response) { // NOSONAR
    // The identity ends with exactly this one row. Written without the service, it is followed by
    // no promotion and no reached mark, as the tests that read the marks right after it show; its
    // time is set two hours back.
    AgendaEventAttendeeStorage attendeeStorage = container.getComponentInstanceOfType(AgendaEventAttendeeStorage.class);
    agendaEventAttendeeService.getEventAttendees(eventId)
                              .getEventAttendees(id(identity))
                              .forEach(row -> attendeeStorage.removeEventAttendee(row.getId()));
    attendeeStorage.saveEventAttendee(new EventAttendee(0L,
                                                        eventId,
                                                        id(identity),
                                                        from,
                                                        until,
                                                        response,
                                                        ZonedDateTime.now(ZoneOffset.UTC).minusHours(2)),
                                      eventId);
  }

  /**
   * Lists the occurrence ids from one day before the series' start to five days after, in its
   * zone, in the order returned. Dates outside that window are not listed, so the indexes tests
   * use must fall inside it.
   */
  private List<ZonedDateTime> occurrenceIds(org.welvelix.agenda.model.Event series) {
    org.welvelix.agenda.model.Event stored = agendaEventService.getEventById(series.getId());
    ZonedDateTime start = stored.getStart();
    return agendaEventService.getEventOccurrencesInPeriod(stored, start.minusDays(1), start.plusDays(5),
                                                          stored.getTimeZoneId(), 0)
                             .stream()
                             .map(occurrence -> occurrence.getOccurrence().getId())
                             .collect(Collectors.toList());
  }

  /**
   * Null reads as 0, so "no limit" and a limit of 0 look the same to the tests.
   */
  private int capacityOf(long eventId) {
    Integer capacity = agendaEventService.getEventById(eventId).getCapacity();
    return capacity == null ? 0 : capacity;
  }

  /**
   * Updates one field of the event, as the organizer.
   */
  private void patch(long eventId, String field, String value) throws Exception { // NOSONAR
    // patchAll sets the first flag and patchConfirmed the third; here all three are false.
    agendaEventService.updateEventFields(eventId, getFields(field, value), false, false, false, id(testuser1Identity));
  }

  /**
   * Updates one field of the event with the closing confirmed, as the organizer.
   */
  private void patchConfirmed(long eventId, String field, String value) throws Exception { // NOSONAR
    agendaEventService.updateEventFields(eventId, getFields(field, value), false, false, true, id(testuser1Identity));
  }

  /**
   * Updates one field of the series and all its dates, as the organizer.
   */
  private void patchAll(long seriesId, String field, String value) throws Exception { // NOSONAR
    agendaEventService.updateEventFields(seriesId, getFields(field, value), true, false, false, id(testuser1Identity));
  }

  /**
   * Stores a date of the series, then cancels it.
   */
  private long cancelDate(long seriesId, ZonedDateTime date) throws Exception { // NOSONAR
    // The date gets a row of its own, and the cancel is a field update of that row only.
    long dateId = agendaEventService.saveEventExceptionalOccurrence(seriesId, date).getId();
    patch(dateId, "status", EventStatus.CANCELLED.name());
    return dateId;
  }

  /**
   * Stores a date row directly through the storage, its attendees not yet answered.
   */
  private long legacyRow(org.welvelix.agenda.model.Event series, ZonedDateTime storedOccurrenceId,
                         Identity... attendees) throws Exception { // NOSONAR
    // Read through the storage, not the service, then turned into a date row in place: id 0, the
    // series as parent, no rule.
    org.welvelix.agenda.model.Event row = agendaEventStorage.getEventById(series.getId());
    row.setId(0L);
    row.setParentId(series.getId());
    row.setRecurrence(null);
    // The occurrence id is stored converted to UTC.
    row.setOccurrence(new EventOccurrence(storedOccurrenceId.withZoneSameInstant(ZoneOffset.UTC), true, false));
    // Created through the storage, so none of the service's checks run on the row.
    org.welvelix.agenda.model.Event storedRow = agendaEventStorage.createEvent(row);
    agendaEventAttendeeService.saveEventAttendees(storedRow,
                                                  Arrays.stream(attendees)
                                                        .map(attendee -> new EventAttendee(0L,
                                                                                           storedRow.getId(),
                                                                                           id(attendee),
                                                                                           EventAttendeeResponse.NEEDS_ACTION))
                                                        .toList(),
                                                  0L,
                                                  false,
                                                  false,
                                                  null);
    return storedRow.getId();
  }

  /**
   * Stores a date and moves it to a given instant.
   */
  private long moveDate(long seriesId, ZonedDateTime date, ZonedDateTime start) throws Exception {
    return moveDate(seriesId, date, start, false);
  }

  /**
   * Stores a date and moves it to a given instant, timed or as an all-day date.
   */
  private long moveDate(long seriesId, ZonedDateTime date, ZonedDateTime start, boolean allDay) throws Exception { // NOSONAR
    // Stores the date, then moves it with a full save: one hour long when timed, start and end
    // equal when all-day.
    long dateId = agendaEventService.saveEventExceptionalOccurrence(seriesId, date).getId();
    org.welvelix.agenda.model.Event row = agendaEventService.getEventById(dateId);
    row.setAllDay(allDay);
    row.setStart(start);
    row.setEnd(allDay ? start : start.plusHours(1));
    save(row, false);
    // Fails the setup early if the save did not mark the dates as changed.
    assertTrue(agendaEventService.getEventById(dateId).getOccurrence().isDatesModified());
    return dateId;
  }

  /**
   * Saves the event with its current attendees but one.
   */
  private org.welvelix.agenda.model.Event saveWithout(org.welvelix.agenda.model.Event event, Identity removed,
                                                         boolean confirmClose) throws Exception { // NOSONAR
    // Posts every current attendee except the removed identity, so the save drops that one row and
    // keeps the rest; the event's own fields go as given.
    long eventId = event.getId();
    return agendaEventService.updateEvent(event,
                                          agendaEventAttendeeService.getEventAttendees(eventId)
                                                                    .getEventAttendees()
                                                                    .stream()
                                                                    .filter(attendee -> attendee.getIdentityId()
                                                                        != id(removed))
                                                                    .collect(Collectors.toList()),
                                          agendaEventConferenceService.getEventConferences(eventId),
                                          agendaEventReminderService.getEventReminders(eventId),
                                          null,
                                          null,
                                          false,
                                          confirmClose,
                                          id(testuser1Identity));
  }

  /**
   * Stores the first date of the series, which is over, with testuser2's yes and testuser3 waiting.
   */
  private long firstDateOverWithItsSeatHeld(org.welvelix.agenda.model.Event series) throws Exception { // NOSONAR
    // Both answers are written through storage, so no promotion or reached mark follows them and
    // testuser3 stays waiting.
    long seriesId = series.getId();
    ZonedDateTime firstDate = occurrenceIds(series).get(0);
    agendaEventService.saveEventExceptionalOccurrence(seriesId, firstDate);
    long firstDateId = agendaEventService.getExceptionalOccurrenceEvent(seriesId, firstDate).getId();
    setAnswer(firstDateId, testuser2Identity, null, null, EventAttendeeResponse.ACCEPTED);
    setAnswer(firstDateId, testuser3Identity, null, null, EventAttendeeResponse.WAITING);
    return firstDateId;
  }

  /**
   * Saves an instance carrying its current attendees unchanged.
   */
  private org.welvelix.agenda.model.Event save(org.welvelix.agenda.model.Event event,
                                                  boolean confirmClose) throws Exception { // NOSONAR
    // Posts the current attendees, conferences and reminders unchanged with no remote event, as
    // testuser1.
    long eventId = event.getId();
    return agendaEventService.updateEvent(event,
                                          agendaEventAttendeeService.getEventAttendees(eventId).getEventAttendees(),
                                          agendaEventConferenceService.getEventConferences(eventId),
                                          agendaEventReminderService.getEventReminders(eventId),
                                          null,
                                          null,
                                          false,
                                          confirmClose,
                                          id(testuser1Identity));
  }

  /**
   * Answers the whole event or series through the service, which applies the limit: a yes beyond
   * the seats becomes a waiting answer.
   */
  private void answer(long eventId, Identity identity, EventAttendeeResponse response) throws Exception { // NOSONAR
    agendaEventAttendeeService.sendEventResponse(eventId, id(identity), response);
  }

  private void answerDate(long seriesId, ZonedDateTime date, Identity identity, // NOSONAR
                          EventAttendeeResponse response) throws Exception {
    // Answers one date of the series through the service; tests read a stored row for that date
    // afterwards.
    agendaEventAttendeeService.sendEventResponse(seriesId, date, id(identity), response, true);
  }

  private EventAttendee rowOf(long eventId, Identity identity) {
    // The identity's row with a null occurrence; null when the identity has no row, as the removal
    // tests expect.
    return agendaEventAttendeeService.getEventAttendees(eventId).getEventAttendee(id(identity), null);
  }

  private EventAttendeeResponse responseOf(long eventId, Identity identity) {
    EventAttendee row = rowOf(eventId, identity);
    return row == null ? null : row.getResponse();
  }

  /**
   * Only the message is compared. CapacityBelowAcceptedException results are passed here too, so
   * that exception is an IllegalArgumentException.
   */
  private static void assertCode(String code, IllegalArgumentException exception) {
    assertEquals(code, exception.getMessage());
  }

  /**
   * The refusal must carry the day it names: null for a single event, and for a series the
   * earliest date whose yes answers exceed the new limit, read in the series' zone.
   */
  private static void assertBlocks(LocalDate date, ThrowingRunnable write) {
    CapacityBelowAcceptedException refusal = assertThrows(CapacityBelowAcceptedException.class, write);
    assertEquals("agenda.capacity.belowAccepted", refusal.getMessage());
    assertEquals(date, refusal.getDate());
  }

  private static List<Broadcast> broadcasts(String name) {
    // Holds the list's lock while streaming it; toList returns a snapshot, so broadcasts recorded
    // later do not change a result already taken.
    synchronized (BROADCASTS) {
      return BROADCASTS.stream().filter(broadcast -> broadcast.name().equals(name)).toList();
    }
  }

  /**
   * Fails unless exactly one promotion was recorded, then returns its data.
   */
  private static EventAttendeePromotion onlyPromotion() {
    List<Broadcast> promotions = broadcasts("exo.agenda.event.attendee.promoted");
    assertEquals("one promotion reported", 1, promotions.size());
    return (EventAttendeePromotion) promotions.get(0).data();
  }

  /**
   * The promoted identities in recording order; empty when none.
   */
  private static List<Long> promotedIdentities() {
    return broadcasts("exo.agenda.event.attendee.promoted").stream()
                                                           .map(broadcast -> ((EventAttendeePromotion) broadcast.data()).attendee()
                                                                                                                        .getIdentityId())
                                                           .toList();
  }

  /**
   * Returns what stop() gives after the action. The finally block stops the recorder again: on
   * failure that is the only stop, on success a second stop whose result is dropped.
   */
  private List<RecordingStatementInspector.RecordedStatement> record(Action action) throws Exception {
    RecordingStatementInspector.start();
    try {
      action.run();
      return RecordingStatementInspector.stop();
    } finally {
      RecordingStatementInspector.stop();
    }
  }

  /**
   * Identity ids are decimal strings; parseLong throws if one is not.
   */
  private static long id(Identity identity) {
    return Long.parseLong(identity.getId());
  }

  /**
   * Like Runnable, but allowed to throw checked exceptions, since the actions call service methods
   * declaring Exception.
   */
  @FunctionalInterface
  private interface Action {
    void run() throws Exception;
  }

  /**
   * One recorded broadcast: the listener name it was registered under, and the event's source and
   * data.
   */
  private record Broadcast(String name, Object source, Object data) { // NOSONAR
  }
}
