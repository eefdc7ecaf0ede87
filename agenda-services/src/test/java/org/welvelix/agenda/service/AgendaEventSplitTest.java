/*
 * Tests how the agenda event service splits a recurrent series at a chosen date into a shortened
 * original and a new continuation. They check the dates and rules of both parts, time zones,
 * carried-over answers, capacity and waiting lists, permissions, email guests, reminders, links,
 * published notifications and rollback on failure. Most tests build a series with seriesEvent or
 * series, read its dates with dates(), record answers with answerAll, answerFrom or
 * sendEventResponse, then call split(). split() clones the stored series, moves it to the split
 * date, applies an edit consumer and hands an EventSplit to splitEvent; results are read back
 * through rows and responseAt. Listeners registered once fill three static lists that are emptied
 * around each test, and RecordingStatementInspector captures SQL for tests that check write order
 * or the absence of writes. A few tests swap a private collaborator of the service for a Mockito
 * spy by reflection and restore it in a finally block.
 */
package org.welvelix.agenda.service;

import static java.time.DayOfWeek.SATURDAY;
import static java.time.DayOfWeek.SUNDAY;
import static java.util.Arrays.asList;
import static java.util.Collections.synchronizedList;
import static org.welvelix.agenda.constant.AgendaEventModificationType.ADDED;
import static org.welvelix.agenda.constant.AgendaEventModificationType.SPLIT;
import static org.welvelix.agenda.constant.AgendaEventModificationType.UPDATED;
import static org.welvelix.agenda.constant.EventAttendeeResponse.ACCEPTED;
import static org.welvelix.agenda.constant.EventAttendeeResponse.DECLINED;
import static org.welvelix.agenda.constant.EventAttendeeResponse.NEEDS_ACTION;
import static org.welvelix.agenda.constant.EventAttendeeResponse.TENTATIVE;
import static org.welvelix.agenda.constant.EventAttendeeResponse.WAITING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.constant.EventRecurrenceFrequency;
import org.welvelix.agenda.constant.EventRecurrenceType;
import org.welvelix.agenda.constant.ReminderPeriodType;
import org.welvelix.agenda.exception.CapacityBelowAcceptedException;
import org.welvelix.agenda.model.AgendaEventModification;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeePromotion;
import org.welvelix.agenda.model.EventConference;
import org.welvelix.agenda.model.EventRecurrence;
import org.welvelix.agenda.model.EventReminder;
import org.welvelix.agenda.model.EventSplit;
import org.welvelix.agenda.storage.AgendaEventConferenceStorage;
import org.welvelix.agenda.storage.AgendaEventStorage;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;
import org.welvelix.social.core.identity.model.Identity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Splitting a recurrent series at a date.
 */
public class AgendaEventSplitTest extends BaseAgendaEventTest {

  /**
   * Sources of every "event created" notification seen since the last clear. The list is static
   * because the listener is registered only once, by whichever test instance runs first, while
   * JUnit builds a new instance for each test; an instance field would leave later tests reading
   * an empty list. synchronizedList puts each add, clear and read under one lock.
   */
  private static final List<AgendaEventModification> CREATIONS        = synchronizedList(new ArrayList<>());

  /**
   * Attendees taken from the promotion data of each "attendee promoted" notification, not from its
   * source, so tests can compare the promoted identity ids directly.
   */
  private static final List<EventAttendee>            PROMOTIONS      = synchronizedList(new ArrayList<>());

  /**
   * Sources of each "capacity reached" notification; a test expects this list to stay empty when a
   * continuation is marked as full from its creation.
   */
  private static final List<Object>                   REACHED         = synchronizedList(new ArrayList<>());

  // The listeners are registered once, then only emptied before each test

  private static boolean                              listenersRegistered;

  /**
   * Runs before each test: on the first run it adds the three recording listeners, then it empties
   * the lists so each test only sees notifications raised by its own actions.
   */
  @Before
  public void registerListeners() {
    // The static flag is never reset, so every later test in the class skips registration; a
    // second registration of the same listener would record each notification twice and break
    // assertions such as exactly one creation per split.
    if (!listenersRegistered) {
      // The first argument is the notification name the service publishes under; the listener
      // keeps only the AgendaEventModification source, whose event id and modification flags the
      // publication test checks.
      listenerService.addListener("exo.agenda.event.created",
                                  new Listener<AgendaEventModification, Object>() {
                                    @Override
                                    public void onEvent(Event<AgendaEventModification, Object> event) {
                                      // Called once per publication; CREATIONS.size() therefore
                                      // counts the events created since the last clear.
                                      CREATIONS.add(event.getSource());
                                    }
                                  });
      // For a promotion the interesting value is in the data, an EventAttendeePromotion, not in
      // the source.
      listenerService.addListener("exo.agenda.event.attendee.promoted",
                                  new Listener<EventAttendee, EventAttendeePromotion>() {
                                    @Override
                                    public void onEvent(Event<EventAttendee, EventAttendeePromotion> event) {
                                      // attendee() returns the promoted row, whose identity id is
                                      // what
                                      // theWaitingListTakesTheSeatsAHigherLimitGivesOnTheContinuation
                                      // compares.
                                      PROMOTIONS.add(event.getData().attendee());
                                    }
                                  });
      // Typed Object to Object because only the presence of such a notification is checked, never
      // its content.
      listenerService.addListener("exo.agenda.event.capacity.reached",
                                  new Listener<Object, Object>() {
                                    @Override
                                    public void onEvent(Event<Object, Object> event) {
                                      // Keeps the source only so a failing assertion can show what
                                      // was published.
                                      REACHED.add(event.getSource());
                                    }
                                  });
      // Set after all three listeners are added, so registration happens once per class run.
      listenersRegistered = true;
    }
    // Emptying here drops notifications raised while an earlier test, or the fixture setup,
    // created events.
    CREATIONS.clear();
    PROMOTIONS.clear();
    REACHED.clear();
  }

  /**
   * Runs after each test, even a failing one, so recordings never reach the next test.
   */
  @After
  public void clearRecordings() {
    // Clearing again after the test keeps the static lists from holding references to events of a
    // finished test.
    CREATIONS.clear();
    PROMOTIONS.clear();
    REACHED.clear();
    // A test that stops inspecting in mid-action must not leak its recording into another
    RecordingStatementInspector.stop();
  }

  /**
   * Series of 6 dates, split at index 2: the original keeps dates 0 and 1, the continuation gets
   * dates 2 to 5, and the answer starting at index 4 must land only on the continuation. The loop
   * runs the same scenario with testuser2 not added and added again, so a duplicate row from the
   * added list would show up as 2 rows.
   */
  @Test
  public void anAnswerFromALaterDateSurvivesASplitOnTheContinuationOnly() throws Exception {
    // The participant accepts from the 5th of 6 dates, and the series is split at
    // the 3rd: the answer goes to the continuation only, whether the participant
    // is added by the split or not
    for (boolean added : new boolean[] { false, true }) {
      // Capacity 0 means no limit and no guests are passed, so testuser2 only gets a row through
      // answerFrom below.
      org.welvelix.agenda.model.Event series = series(6, 0);
      // Occurrence ids over the first 60 days; with one date per occurrence index these are the 6
      // dates.
      List<ZonedDateTime> dates = dates(series);
      // Creates a row for testuser2 starting at the 5th date, with nothing recorded before it.
      answerFrom(series.getId(), dates.get(4), testuser2Identity, ACCEPTED);

      // With added true, testuser2 is passed as an added attendee although it already has a row
      // from its answer; the assertions below expect the split to merge them into one row rather
      // than add a second.
      org.welvelix.agenda.model.Event continuation = split(series,
                                                              dates.get(2),
                                                              testuser1Identity,
                                                              edits -> {
                                                              },
                                                              added ? List.of(testuser2Identity) : List.of(),
                                                              List.of(),
                                                              false,
                                                              false);

      // rows returns every row of that identity on the continuation, one per answer span.
      List<EventAttendee> rows = rows(continuation.getId(), testuser2Identity);
      // The context string names the loop case in the failure message.
      assertEquals("added: " + added, 1, rows.size());
      // The participant sees the answer it gave on the continuation
      assertEquals(ACCEPTED, rows.get(0).getResponse());
      // The carried row keeps its start at the 5th date, because that date lies after the
      // continuation's first date.
      assertTrue(rows.get(0).getFromOccurrenceId().isEqual(dates.get(4)));
      // It never answered the 3rd date
      assertNull(responseAt(continuation.getId(), testuser2Identity, dates.get(2)));
      // The series keeps no row starting after its end
      assertTrue("the series kept a row starting after its end",
                 rows(series.getId(), testuser2Identity).isEmpty());
    }
  }

  /**
   * The series is created closed because another test shows that an open series refuses email
   * guests; here the added user and guest must both start with NEEDS_ACTION while testuser2's
   * earlier ACCEPTED is carried over.
   */
  @Test
  public void aSplitAddsAPickedUserAndAnEmailGuestWithNoAnswer() throws Exception {
    // A picked user and an email guest join the continuation with no answer, while
    // the answers carried over stay
    org.welvelix.agenda.model.Event lockedSeries = seriesEvent(4, 0);
    // Closed so the email guest added by the split is allowed.
    lockedSeries.setOpen(false);
    // createEvent comes from the base class; testuser1 creates it and testuser2 is the only
    // invited guest.
    org.welvelix.agenda.model.Event series = createEvent(lockedSeries, id(testuser1Identity), testuser2Identity);
    // Answers for the whole series, so the ACCEPTED row covers the split date and is carried over.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);
    // "GUEST_USER" is the identity provider used here for a guest known only by an email address.
    Identity guest = identityManager.getOrCreateIdentity("GUEST_USER", "guest-split@example.com");
    // Guards the premise: without an identity the split below would test nothing about guests.
    assertNotNull(guest);

    // Split at the 2nd date, adding both a regular user and the email guest in one call.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            dates(series).get(1),
                                                            testuser1Identity,
                                                            edits -> {
                                                            },
                                                            List.of(testuser4Identity, guest),
                                                            List.of(),
                                                            false,
                                                            false);

    // A null occurrence asks for the row covering the continuation as a whole.
    assertEquals(NEEDS_ACTION, responseAt(continuation.getId(), testuser4Identity, null));
    // The email guest is treated like the added user: it starts with no answer.
    assertEquals(NEEDS_ACTION, responseAt(continuation.getId(), guest, null));
    // The answer given before the split survives on the continuation.
    assertEquals(ACCEPTED, responseAt(continuation.getId(), testuser2Identity, null));
  }

  /**
   * On an open series the email guest makes the split fail with a message key, and the recurrence
   * rule is compared before and after to show the original was not shortened.
   */
  @Test
  public void aSplitOfAnOpenSeriesAddingAnEmailGuestIsRefused() throws Exception {
    // An open series may not carry an email guest
    org.welvelix.agenda.model.Event series = series(4, 0, testuser2Identity);
    // Series of 4 dates with no limit and testuser2 as a guest, left open by seriesEvent.
    List<ZonedDateTime> dates = dates(series);
    // A separate email so this guest identity does not collide with those of the other tests.
    Identity guest = identityManager.getOrCreateIdentity("GUEST_USER", "guest-open-split@example.com");
    // Captures the stored RRULE text before the attempt; a shortened original would carry a
    // different UNTIL or COUNT.
    String rule = agendaEventService.getEventById(series.getId()).getRecurrence().getRrule();

    // split is called inside the lambda so the exception reaches assertThrows and its message can
    // be checked.
    IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class,
                                                    () -> split(series,
                                                                dates.get(1),
                                                                testuser1Identity,
                                                                edits -> {
                                                                },
                                                                List.of(guest),
                                                                List.of(),
                                                                false,
                                                                false));
    // The refusal is reported by a message key rather than a readable sentence.
    assertEquals("agenda.openEvent.externalGuestNotAllowed", refusal.getMessage());
    // The series is left as it was
    assertEquals(rule, agendaEventService.getEventById(series.getId()).getRecurrence().getRrule());
  }

  /**
   * A closed series with one date reopened as its own event: a split starting at index 2 must
   * refuse the email guest whenever that reopened date falls in the continuation, either at index
   * 2 itself or at the later index 3, and must refuse before issuing any INSERT, UPDATE or DELETE.
   */
  @Test
  public void aSplitAddingAnEmailGuestIsRefusedWhenItReachesADateOpenedOnItsOwn() throws Exception {
    // A closed series with one date opened on its own: a split reaching that date
    // may not add an email guest, whether the date is the split date or a later one
    Identity guest = identityManager.getOrCreateIdentity("GUEST_USER", "guest-reached-split@example.com");
    // opened takes 2, the split date itself, then 3, a date after it; both lie inside the
    // continuation.
    for (int opened : new int[] { 2, 3 }) {
      // A fresh series per loop case so the first case's opened date cannot affect the second.
      org.welvelix.agenda.model.Event lockedSeries = seriesEvent(4, 0);
      // The series itself is closed; only the date opened below is open.
      lockedSeries.setOpen(false);
      // testuser2 is invited so the series has a guest besides the creator.
      org.welvelix.agenda.model.Event series = createEvent(lockedSeries, id(testuser1Identity), testuser2Identity);
      List<ZonedDateTime> dates = dates(series);
      // Creates an open child event for that single date under the series.
      openOnItsOwn(series, dates.get(opened));
      // Taken after opening the date, so it compares against the rule the split would have
      // changed.
      String rule = agendaEventService.getEventById(series.getId()).getRecurrence().getRrule();

      // record takes an Action that returns nothing, so the exception from assertThrows is
      // collected in this list to read its message afterwards.
      List<IllegalArgumentException> refusals = new ArrayList<>();
      // assertThrows catches the refusal inside the recorded action, so record returns normally
      // with every statement issued during the attempt.
      List<RecordingStatementInspector.RecordedStatement> statements =
                                                                     record(() -> refusals.add(assertThrows("opened: " + opened,
                                                                                                            IllegalArgumentException.class,
                                                                                                            () -> split(series,
                                                                                                                        dates.get(2),
                                                                                                                        testuser1Identity,
                                                                                                                        edits -> {
                                                                                                                        },
                                                                                                                        List.of(guest),
                                                                                                                        List.of(),
                                                                                                                        false,
                                                                                                                        false))));
      // The first and only collected refusal carries the message key.
      assertEquals("agenda.openEvent.externalGuestNotAllowed", refusals.get(0).getMessage());
      // Refused before the first write
      assertNoWrite("opened: " + opened, statements);
      // The shortening of the original never happened.
      assertEquals(rule, agendaEventService.getEventById(series.getId()).getRecurrence().getRrule());
    }
  }

  /**
   * Only the date at index 1, before the split date at index 2, was opened on its own, so it stays
   * under the original and does not block the email guest.
   */
  @Test
  public void aSplitAddsAnEmailGuestWhenOnlyAnEarlierDateWasOpenedOnItsOwn() throws Exception {
    // A date opened before the split date stays with the original, without the guest
    org.welvelix.agenda.model.Event lockedSeries = seriesEvent(4, 0);
    // Closed series; only one date will be opened on its own.
    lockedSeries.setOpen(false);
    // Creator testuser1, guest testuser2.
    org.welvelix.agenda.model.Event series = createEvent(lockedSeries, id(testuser1Identity), testuser2Identity);
    // Dates at indexes 0 to 3 of the 4-date series.
    List<ZonedDateTime> dates = dates(series);
    // Keeps the child event's id to check that it stays open and receives no guest row.
    long openDateId = openOnItsOwn(series, dates.get(1));
    // A separate email from the other guest tests.
    Identity guest = identityManager.getOrCreateIdentity("GUEST_USER", "guest-earlier-split@example.com");

    // The continuation covers indexes 2 and 3, neither of which was opened on its own.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            dates.get(2),
                                                            testuser1Identity,
                                                            edits -> {
                                                            },
                                                            List.of(guest),
                                                            List.of(),
                                                            false,
                                                            false);

    // The guest joins the continuation with no answer.
    assertEquals(NEEDS_ACTION, responseAt(continuation.getId(), guest, null));
    // The date opened before the split belongs to the original and gets no row for the guest.
    assertTrue(rows(openDateId, guest).isEmpty());
    // getOpen returns a Boolean, so the expected value is boxed for the comparison.
    assertEquals(Boolean.TRUE, agendaEventService.getEventById(openDateId).getOpen());
  }

  /**
   * When the continuation lets attendees invite or update, the date opened on its own after the
   * split date (index 3) moves under the continuation and is closed, so the email guest is
   * accepted and gets a row there. The loop runs once with each permission.
   */
  @Test
  public void aSplitAddingAnEmailGuestAndAParticipantPermissionClosesTheDateOpenedOnItsOwn() throws Exception {
    // With a participant permission, the date opened on its own after the split
    // date moves under the continuation, closed, and receives the guest
    Identity guest = identityManager.getOrCreateIdentity("GUEST_USER", "guest-permission-split@example.com");
    // invite true sets the invite permission, false sets the update permission.
    for (boolean invite : new boolean[] { false, true }) {
      // A fresh closed series per permission case.
      org.welvelix.agenda.model.Event lockedSeries = seriesEvent(4, 0);
      lockedSeries.setOpen(false);
      // Creator testuser1, guest testuser2.
      org.welvelix.agenda.model.Event series = createEvent(lockedSeries, id(testuser1Identity), testuser2Identity);
      List<ZonedDateTime> dates = dates(series);
      // Index 3 lies after the split date at index 2, so this date belongs to the continuation.
      long openDateId = openOnItsOwn(series, dates.get(3));

      // Labels the failure messages with the permission under test.
      String context = invite ? "invite" : "modify";
      // The edit gives the continuation one of the two participant permissions before the guest is
      // added.
      org.welvelix.agenda.model.Event continuation = split(series,
                                                              dates.get(2),
                                                              testuser1Identity,
                                                              edits -> {
                                                                // Only one of the two permissions is set in each
                                                                // loop case.
                                                                if (invite)
                                                                  edits.setAllowAttendeeToInvite(true);
                                                                else
                                                                  edits.setAllowAttendeeToUpdate(true);
                                                              },
                                                              List.of(guest),
                                                              List.of(),
                                                              false,
                                                              false);

      // Re-reads the child event after the split to see its new parent and state.
      org.welvelix.agenda.model.Event date = agendaEventService.getEventById(openDateId);
      // The child event now belongs to the continuation instead of the original.
      assertEquals(context, continuation.getId(), date.getParentId());
      // The date opened on its own is closed as part of the move.
      assertEquals(context, Boolean.FALSE, date.getOpen());
      // The guest got a row on that date.
      assertFalse(context, rows(openDateId, guest).isEmpty());
    }
  }

  /**
   * A continuation limited to 1 date (COUNT=1) no longer covers the date opened on its own at
   * index 3; that date is deleted instead of blocking the email guest.
   */
  @Test
  public void aSplitAddingAnEmailGuestDeletesTheDateOpenedOnItsOwnItsRuleNoLongerGives() throws Exception {
    // A date opened on its own that the continuation's rule no longer gives is
    // deleted, and does not refuse the guest
    Identity guest = identityManager.getOrCreateIdentity("GUEST_USER", "guest-shortened-split@example.com");
    // Closed 4-date series.
    org.welvelix.agenda.model.Event lockedSeries = seriesEvent(4, 0);
    // The series is closed; the later date is opened on its own below.
    lockedSeries.setOpen(false);
    // Creator testuser1, guest testuser2.
    org.welvelix.agenda.model.Event series = createEvent(lockedSeries, id(testuser1Identity), testuser2Identity);
    // Indexes 0 to 3.
    List<ZonedDateTime> dates = dates(series);
    // Index 3 falls beyond the continuation once its count is reduced to 1.
    long openDateId = openOnItsOwn(series, dates.get(3));

    // The edit reduces the continuation to a single date: index 2.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            dates.get(2),
                                                            testuser1Identity,
                                                            edits -> edits.getRecurrence().setCount(1),
                                                            List.of(guest),
                                                            List.of(),
                                                            false,
                                                            false);

    // Compared as instants so a difference in zone representation cannot fail the check; the
    // continuation holds only the split date.
    assertEquals(List.of(dates.get(2).toInstant()),
                 dates(continuation).stream().map(ZonedDateTime::toInstant).toList());
    // getEventById returns null for the deleted child event.
    assertNull(agendaEventService.getEventById(openDateId));
    // The guest still joins the continuation, since no date opened on its own remains in it.
    assertEquals(NEEDS_ACTION, responseAt(continuation.getId(), guest, null));
  }

  /**
   * All-day series east (Tokyo) and west (New York) of UTC. With the date opened on its own at
   * index 2 the guest is refused without any write; with index 1 the guest is accepted. A
   * UTC-based comparison of day boundaries could shift the opened date to the wrong side of the
   * split date.
   */
  @Test
  public void anAllDaySplitAddingAnEmailGuestIsJudgedOnTheDayOpenedOnItsOwn() throws Exception {
    // On an all-day series, the date opened on its own is compared with the split
    // date by its day in the zone of the event, east and west of UTC
    Identity guest = identityManager.getOrCreateIdentity("GUEST_USER", "guest-all-day-split@example.com");
    // One zone behind UTC and one ahead of it.
    for (ZoneId zone : List.of(ZoneId.of("America/New_York"), ZoneId.of("Asia/Tokyo"))) {
      // Index 2 equals the split date; index 1 is the day before it.
      for (int opened : new int[] { 1, 2 }) {
        // The first day is taken in the event's own zone, 60 days ahead so every date lies in the
        // future.
        LocalDate firstDay = LocalDate.now(zone).plusDays(60);
        // 4 dates, no limit, at first in UTC; the lines below move it to the zone's local day.
        org.welvelix.agenda.model.Event event = seriesEvent(4, 0);
        // Closed, so only the reopened date can block an email guest.
        event.setOpen(false);
        // All-day: the dates are judged by local day, not by instant.
        event.setAllDay(true);
        event.setTimeZoneId(zone);
        // Starts at local midnight; in Tokyo that is the previous day in UTC, in New York the same
        // day in UTC.
        event.setStart(firstDay.atStartOfDay(zone));
        // Ends at the last second of the same local day.
        event.setEnd(firstDay.atTime(23, 59, 59).atZone(zone));
        // Creator testuser1, guest testuser2.
        org.welvelix.agenda.model.Event series = createEvent(event, id(testuser1Identity), testuser2Identity);
        // Occurrence ids in the event's zone.
        List<ZonedDateTime> dates = dates(series);
        // Checks the premise that index 2 is the third local day, so the split is at a known day.
        assertEquals(firstDay.plusDays(2), dates.get(2).toLocalDate());

        // Opens index 1 or index 2 on its own.
        long openDateId = openOnItsOwn(series, dates.get(opened));

        // Names both the zone and the index in failure messages.
        String context = zone + ", opened: " + opened;
        // The two branches expect opposite outcomes for the same split.
        if (opened == 2) {
          // The date opened on its own is the split date: the guest is refused
          List<IllegalArgumentException> refusals = new ArrayList<>();
          // Records the statements of the refused split to prove it stopped before writing.
          List<RecordingStatementInspector.RecordedStatement> statements =
                                                                         record(() -> refusals.add(assertThrows(context,
                                                                                                                IllegalArgumentException.class,
                                                                                                                () -> split(series,
                                                                                                                            dates.get(2),
                                                                                                                            testuser1Identity,
                                                                                                                            edits -> {
                                                                                                                            },
                                                                                                                            List.of(guest),
                                                                                                                            List.of(),
                                                                                                                            false,
                                                                                                                            false))));
          // The same message key as on a closed series whose opened date lies in the continuation.
          assertEquals(context, "agenda.openEvent.externalGuestNotAllowed", refusals.get(0).getMessage());
          // Any INSERT, UPDATE or DELETE recorded would fail here.
          assertNoWrite(context, statements);
        } else {
          // The day before stays with the series, on its own day, without the guest
          org.welvelix.agenda.model.Event continuation = split(series,
                                                                  dates.get(2),
                                                                  testuser1Identity,
                                                                  edits -> {
                                                                  },
                                                                  List.of(guest),
                                                                  List.of(),
                                                                  false,
                                                                  false);
          // The guest starts on the continuation with no answer.
          assertEquals(context, NEEDS_ACTION, responseAt(continuation.getId(), guest, null));
          // The opened date before the split gets no row for the guest.
          assertTrue(context, rows(openDateId, guest).isEmpty());
          // The opened date keeps its own local day, firstDay plus 1, rather than drifting by the
          // zone offset.
          assertEquals(context,
                       firstDay.plusDays(1),
                       agendaEventService.getEventById(openDateId).getOccurrence().getId().toLocalDate());
        }
      }
    }
  }

  /**
   * storage.updateEvent is made to throw for the series after the continuation was created; the
   * test then checks that the continuation is gone, that the RRULE, the customised date's parent
   * and answer, and the series' row count are unchanged.
   */
  @Test
  public void aSplitWhoseShorteningFailsLeavesEverythingAsItWas() throws Exception {
    // The original's shortening fails after the continuation was created: nothing
    // of the split may remain
    org.welvelix.agenda.model.Event series = series(5, 0, testuser2Identity);
    // Kept as a long local so the matcher below compares against a primitive.
    long seriesId = series.getId();
    // Indexes 0 to 4 of the 5-date series.
    List<ZonedDateTime> dates = dates(series);

    // A customised date: its own row and its own event under the series must be
    // left as they were
    agendaEventAttendeeService.sendEventResponse(seriesId, dates.get(3), id(testuser2Identity), DECLINED, true);
    // sendEventResponse with a date and true creates an event for that date; its id is read back
    // through getExceptionalOccurrenceEvent.
    long customisedId = agendaEventService.getExceptionalOccurrenceEvent(seriesId, dates.get(3)).getId();

    // Stored rule before the attempt.
    String rule = agendaEventService.getEventById(seriesId).getRecurrence().getRrule();
    // Confirms the customised date starts under the series.
    assertEquals(seriesId, agendaEventService.getEventById(customisedId).getParentId());
    // Number of rows on the series before the attempt.
    int seriesRows = agendaEventAttendeeService.getEventAttendees(seriesId).getEventAttendees().size();

    // A Mockito spy forwards to the real storage except for the stubbed calls below.
    AgendaEventStorage failingStorage = spy(agendaEventStorage);
    // Ids of every event the spy created, to find the continuation after the rollback.
    List<Long> created = new ArrayList<>();
    // Lets createEvent run for real and records the new id, so the test can later show that this
    // id no longer resolves.
    doAnswer(invocation -> {
      // callRealMethod performs the real creation on the wrapped storage.
      org.welvelix.agenda.model.Event createdEvent = (org.welvelix.agenda.model.Event) invocation.callRealMethod();
      created.add(createdEvent.getId());
      return createdEvent;
    }).when(failingStorage).createEvent(any());
    // Any update of the series itself throws; updates of other events, such as the customised
    // child, still go through.
    doThrow(new IllegalStateException("the shortening failed")).when(failingStorage)
                                                               .updateEvent(argThat(argument -> argument != null
                                                                   && argument.getId() == seriesId));
    // The storage is a private field of AgendaEventServiceImpl, so it is replaced by reflection;
    // this only works while agendaEventService is that implementation.
    Field storageField = AgendaEventServiceImpl.class.getDeclaredField("agendaEventStorage");
    // Required because the field is private.
    storageField.setAccessible(true);
    // From here on, every storage call of the service goes through the spy.
    storageField.set(agendaEventService, failingStorage);

    // The finally block restores the real storage even when the assertion fails, so later tests
    // use it.
    try {
      // The two-argument split uses testuser1 with no edits; the stubbed failure propagates out of
      // splitEvent.
      assertThrows(IllegalStateException.class, () -> split(series, dates.get(2)));
    } finally {
      // Puts the real storage back.
      storageField.set(agendaEventService, agendaEventStorage);
    }

    // Exactly one createEvent ran, so created.get(0) is the continuation.
    assertEquals("the continuation was not created", 1, created.size());
    // A null lookup shows the continuation's creation was undone.
    assertNull("the continuation outlived the failure", agendaEventService.getEventById(created.get(0)));
    // The RRULE of the original was not shortened.
    assertEquals(rule, agendaEventService.getEventById(seriesId).getRecurrence().getRrule());
    // The customised date is still a child of the series, with its own answer
    assertEquals(seriesId, agendaEventService.getEventById(customisedId).getParentId());
    // Its own DECLINED answer is untouched.
    assertEquals(DECLINED, responseAt(customisedId, testuser2Identity, null));
    // No row was added to or removed from the series.
    assertEquals(seriesRows,
                 agendaEventAttendeeService.getEventAttendees(seriesId).getEventAttendees().size());
  }

  /**
   * A split made by root, an editor other than the creator, must leave testuser1 as the creator of
   * the continuation.
   */
  @Test
  public void aSplitByAnotherEditorKeepsTheSeriesCreator() throws Exception {
    // The continuation's creator is the series' creator, not the editor splitting it
    org.welvelix.agenda.model.Event series = series(4, 0, testuser2Identity);

    // Root splits at index 1 without other changes.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            dates(series).get(1),
                                                            rootIdentity(),
                                                            edits -> {
                                                            },
                                                            List.of(),
                                                            List.of(),
                                                            false,
                                                            false);

    // Read back from storage rather than from the returned object.
    assertEquals(id(testuser1Identity), agendaEventService.getEventById(continuation.getId()).getCreatorId());
  }

  /**
   * testuser4 is a guest allowed to update the series but not to create events in the space
   * calendar; its split must be refused with IllegalAccessException, leaving the RRULE and its
   * single uncapped row unchanged.
   */
  @Test
  public void anAttendeeWhoMayNotCreateEventsInTheCalendarIsRefusedASplit() throws Exception {
    // An attendee allowed to update the event but not to create events in its
    // calendar may not split it, and the series is left as it was
    org.welvelix.agenda.model.Event event = seriesEvent(4, 0);
    // Closed series, so participation is by invitation.
    event.setOpen(false);
    // The attendee may update, the one right in place for this scenario.
    event.setAllowAttendeeToUpdate(true);
    // testuser4 is the only guest.
    org.welvelix.agenda.model.Event series = createEvent(event, id(testuser1Identity), testuser4Identity);
    // Stored rule before the attempt.
    String rule = agendaEventService.getEventById(series.getId()).getRecurrence().getRrule();

    // IllegalAccessException is the exception the service uses for a missing right.
    assertThrows(IllegalAccessException.class,
                 () -> split(series,
                             dates(series).get(1),
                             testuser4Identity,
                             edits -> {
                             },
                             List.of(),
                             List.of(),
                             false,
                             false));

    // The original was not shortened.
    assertEquals(rule, agendaEventService.getEventById(series.getId()).getRecurrence().getRrule());
    // testuser4 still has exactly one row on the series.
    assertEquals(1, rows(series.getId(), testuser4Identity).size());
    // Its row was not capped at the split date, which a started split would have done.
    assertNull(rows(series.getId(), testuser4Identity).get(0).getUntilOccurrenceId());
  }

  /**
   * testuser2, a member of the space, may create events in the calendar but cannot update
   * testuser1's series; the split is refused and testuser3's row stays whole.
   */
  @Test
  public void aMemberWhoMayCreateEventsButNotUpdateTheSeriesIsRefusedASplit() throws Exception {
    // Splitting needs both rights: updating the series and creating in its calendar
    org.welvelix.agenda.model.Event series = series(4, 0, testuser3Identity);
    // Read from storage so canUpdateEvent is asked about the stored series.
    org.welvelix.agenda.model.Event stored = agendaEventService.getEventById(series.getId());
    // Stored rule before the attempt.
    String rule = stored.getRecurrence().getRrule();

    // A member of the space may create events in its calendar yet not update
    // another member's series
    assertTrue(agendaEventService.canCreateEvent(spaceCalendar, id(testuser2Identity)));
    // The update right is missing, which alone must refuse the split.
    assertFalse(agendaEventService.canUpdateEvent(stored, id(testuser2Identity)));

    // testuser2 requests the split.
    assertThrows(IllegalAccessException.class,
                 () -> split(series,
                             dates(series).get(1),
                             testuser2Identity,
                             edits -> {
                             },
                             List.of(),
                             List.of(),
                             false,
                             false));

    // The series was not shortened.
    assertEquals(rule, agendaEventService.getEventById(series.getId()).getRecurrence().getRrule());
    // The series' only guest keeps a single row.
    assertEquals(1, rows(series.getId(), testuser3Identity).size());
    // That row is not capped at the split date.
    assertNull(rows(series.getId(), testuser3Identity).get(0).getUntilOccurrenceId());
  }

  /**
   * The edit names the other calendar of the fixture; the stored continuation must still be in
   * spaceCalendar, where seriesEvent put the series.
   */
  @Test
  public void aSplitKeepsTheSeriesCalendarWhateverTheChangeNames() throws Exception {
    // The calendar of the continuation is the one of the series it continues,
    // whatever calendar the change carries
    org.welvelix.agenda.model.Event series = series(4, 0);

    // calendar comes from the base class and differs from spaceCalendar.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            dates(series).get(1),
                                                            testuser1Identity,
                                                            edits -> edits.setCalendarId(calendar.getId()),
                                                            List.of(),
                                                            List.of(),
                                                            false,
                                                            false);

    // Read from storage, which holds the calendar actually written.
    assertEquals(spaceCalendar.getId(), agendaEventService.getEventById(continuation.getId()).getCalendarId());
  }

  /**
   * Root opens the continuation and turns off the invite permission; the stored continuation must
   * reflect both changes even though root is not the creator.
   */
  @Test
  public void anEditorWhoIsNotTheCreatorOpensTheContinuationWithoutTheInvitePermission() throws Exception {
    // An editor who is not the creator opens the continuation and drops the
    // invite permission the series had
    org.welvelix.agenda.model.Event event = seriesEvent(4, 0);
    // Closed series.
    event.setOpen(false);
    // The invite permission that the continuation drops.
    event.setAllowAttendeeToInvite(true);
    // Creator testuser1, guest testuser2.
    org.welvelix.agenda.model.Event series = createEvent(event, id(testuser1Identity), testuser2Identity);
    // Confirms the permission was stored before the split.
    assertTrue(agendaEventService.getEventById(series.getId()).isAllowAttendeeToInvite());

    // Root is the editor.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            dates(series).get(1),
                                                            rootIdentity(),
                                                            edits -> {
                                                              // The continuation becomes open.
                                                              edits.setOpen(true);
                                                              // The invite permission is turned off in the same
                                                              // change.
                                                              edits.setAllowAttendeeToInvite(false);
                                                            },
                                                            List.of(),
                                                            List.of(),
                                                            false,
                                                            false);

    // Re-read after the split.
    org.welvelix.agenda.model.Event stored = agendaEventService.getEventById(continuation.getId());
    // Open, and without the invite permission
    assertEquals(Boolean.TRUE, stored.getOpen());
    // The invite permission is off on the stored continuation.
    assertFalse(stored.isAllowAttendeeToInvite());
  }

  /**
   * Brisbane has no daylight saving, so 8:00 local is always 22:00Z of the day before. Split at
   * index 2 of 5: 2 dates stay, 3 go to the continuation with COUNT 3, and the original ends with
   * an UNTIL at the last second of its second day.
   */
  @Test
  public void aSeriesWithACountKeepsItsNumberOfDatesAcrossTheSplit() throws Exception {
    // A series of 5 dates split at the 3rd: 2 dates stay on the original and 3 go
    // to the continuation, which keeps a count
    ZoneId brisbane = ZoneId.of("Australia/Brisbane");
    // 60 days ahead, in Brisbane's own calendar.
    LocalDate firstDay = LocalDate.now(brisbane).plusDays(60);

    // Five dates; the zone and times are replaced below.
    org.welvelix.agenda.model.Event event = seriesEvent(5, 0);
    // The series' own zone, which decides the UNTIL day.
    event.setTimeZoneId(brisbane);
    // 8:00 in Brisbane.
    event.setStart(firstDay.atTime(8, 0).atZone(brisbane));
    // One hour long.
    event.setEnd(firstDay.atTime(9, 0).atZone(brisbane));

    // Creator testuser1, guest testuser2.
    org.welvelix.agenda.model.Event series = createEvent(event, id(testuser1Identity), testuser2Identity);
    List<ZonedDateTime> dates = dates(series);
    // Guards the premise of five dates in the window.
    assertEquals(5, dates.size());

    // Default split at the third date.
    org.welvelix.agenda.model.Event continuation = split(series, dates.get(2));

    // Dates 0 and 1 remain on the original.
    assertEquals(2, dates(series).size());
    // Dates 2, 3 and 4 move to the continuation.
    assertEquals(3, dates(continuation).size());
    // The continuation keeps a count equal to what remains: 5 minus 2.
    assertEquals(3, agendaEventService.getEventById(continuation.getId()).getRecurrence().getCount());
    // The original ends by an UNTIL instead of its count
    String rule = agendaEventService.getEventById(series.getId()).getRecurrence().getRrule();
    // The original no longer ends by count, which would otherwise still give it 5 dates.
    assertFalse(rule, rule.contains("COUNT="));
    // The original ends at the last kept date
    assertTrue(rule, rule.contains("UNTIL=" + untilOf(firstDay.plusDays(1), brisbane)));
  }

  /**
   * Capacity 1: testuser2's YES takes the seat and testuser3's YES becomes WAITING. A split with
   * no edits keeps testuser3 waiting with the same response date, which orders the waiting list,
   * and publishes no promotion.
   */
  @Test
  public void aSplitThatMovesNoDateKeepsTheWaitingListInItsOrder() throws Exception {
    // Capacity 1, one YES, one WAITING: splitting without moving a date keeps the
    // waiting answer with its response date, and promotes nobody
    org.welvelix.agenda.model.Event series = series(4, 1, testuser2Identity, testuser3Identity);
    // Fills the single seat.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);
    // The second YES beyond the capacity of 1 is stored as WAITING.
    answerAll(series.getId(), testuser3Identity, ACCEPTED);

    // The row whose response date must survive the split.
    EventAttendee waiting = rows(series.getId(), testuser3Identity).get(0);
    // Guards the premise of the scenario.
    assertEquals(WAITING, waiting.getResponse());

    // No edits, so no date moves and answers are carried over as they are.
    org.welvelix.agenda.model.Event continuation = split(series, dates(series).get(1));

    // testuser3's rows on the continuation.
    List<EventAttendee> rows = rows(continuation.getId(), testuser3Identity);
    // One row, not a split into two.
    assertEquals(1, rows.size());
    // Still waiting.
    assertEquals(WAITING, rows.get(0).getResponse());
    // Same response date, compared by instant, so testuser3 keeps its place in the waiting list.
    assertTrue(rows.get(0).getResponseDate().isEqual(waiting.getResponseDate()));
    // The seat holder stays ACCEPTED.
    assertEquals(ACCEPTED, responseAt(continuation.getId(), testuser2Identity, null));
    // Nobody was promoted.
    assertTrue(PROMOTIONS.isEmpty());
  }

  /**
   * Capacity 1 on the series, 2 on the continuation: testuser3, waiting on the series, gets the
   * new seat on the continuation only, and exactly one promotion is published, for testuser3.
   */
  @Test
  public void theWaitingListTakesTheSeatsAHigherLimitGivesOnTheContinuation() throws Exception {
    // Capacity 1, a YES and a WAITING: a higher limit on the continuation gives
    // the new seat to the waiting user there, and only there
    org.welvelix.agenda.model.Event series = series(4, 1, testuser2Identity, testuser3Identity);
    // Takes the single seat.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);
    // Goes to the waiting list.
    answerAll(series.getId(), testuser3Identity, ACCEPTED);
    // Index 0 stays on the original, indexes 1 to 3 go to the continuation.
    List<ZonedDateTime> dates = dates(series);

    // Raises the capacity of the continuation from 1 to 2.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            dates.get(1),
                                                            testuser1Identity,
                                                            edits -> edits.setCapacity(2),
                                                            List.of(),
                                                            List.of(),
                                                            false,
                                                            false);

    // The seat is given on the continuation
    assertEquals(ACCEPTED, responseAt(continuation.getId(), testuser3Identity, dates.get(1)));
    // On the original, the waiting user stays waiting
    assertEquals(WAITING, responseAt(series.getId(), testuser3Identity, dates.get(0)));
    // Lists the identity ids of all promotions: exactly testuser3, once.
    assertEquals(List.of(id(testuser3Identity)), PROMOTIONS.stream().map(EventAttendee::getIdentityId).toList());
  }

  /**
   * Capacity 1, testuser2 holds the seat and testuser3 waits; removing testuser2 from the
   * continuation frees the seat, and testuser3 is accepted there.
   */
  @Test
  public void aSplitRemovingAYesGivesItsSeatToTheWaitingList() throws Exception {
    // Capacity 1, one YES, one WAITING: a split that drops the YES frees the seat
    // on the continuation, and the waiting user fills it
    org.welvelix.agenda.model.Event series = series(4, 1, testuser2Identity, testuser3Identity);
    // Takes the seat.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);
    // Waits.
    answerAll(series.getId(), testuser3Identity, ACCEPTED);

    // testuser2 is passed in the removed list.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            dates(series).get(1),
                                                            testuser1Identity,
                                                            edits -> {
                                                            },
                                                            List.of(),
                                                            List.of(testuser2Identity),
                                                            false,
                                                            false);

    // The removed attendee has no row on the continuation.
    assertTrue(rows(continuation.getId(), testuser2Identity).isEmpty());
    // The waiting user took the seat.
    assertEquals(ACCEPTED, responseAt(continuation.getId(), testuser3Identity, null));
  }

  /**
   * Two YES answers under capacity 2; a capacity of 1 on the continuation would leave more YES
   * answers than seats. The refusal carries the first date where that happens, here the split date
   * at index 1, and the RRULE is unchanged.
   */
  @Test
  public void aLimitBelowTheYesAnswersKeptIsRefusedWithItsFirstDate() throws Exception {
    // Two YES, capacity 2, split at the second date: a limit of 1 is refused with
    // that date, and nothing is written
    org.welvelix.agenda.model.Event series = series(4, 2, testuser2Identity, testuser3Identity);
    // First seat.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);
    // Second seat; both fit under capacity 2.
    answerAll(series.getId(), testuser3Identity, ACCEPTED);
    // Indexes 0 to 3.
    List<ZonedDateTime> dates = dates(series);
    // Stored rule before the attempt.
    String rule = agendaEventService.getEventById(series.getId()).getRecurrence().getRrule();

    // CapacityBelowAcceptedException also carries the offending date, read below.
    CapacityBelowAcceptedException refusal =
                                           assertThrows(CapacityBelowAcceptedException.class,
                                                        () -> split(series,
                                                                    dates.get(1),
                                                                    testuser1Identity,
                                                                    edits -> edits.setCapacity(1),
                                                                    List.of(),
                                                                    List.of(),
                                                                    false,
                                                                    false));
    // Message key of the refusal.
    assertEquals("agenda.capacity.belowAccepted", refusal.getMessage());
    // The first continuation date where 2 YES exceed 1 seat is the split date itself.
    assertEquals(dates.get(1).toLocalDate(), refusal.getDate());
    // The original was not shortened.
    assertEquals(rule, agendaEventService.getEventById(series.getId()).getRecurrence().getRrule());
  }

  /**
   * Capacity 1 with testuser3 waiting: closing the continuation without confirmation is refused.
   * With confirmation the continuation is stored closed with no capacity, and testuser3 is
   * accepted.
   */
  @Test
  public void aSplitThatClosesTheEventWhilePeopleWaitNeedsAConfirmation() throws Exception {
    // Capacity 1, one YES and one WAITING: closing the event on the continuation
    // is refused until it is confirmed
    org.welvelix.agenda.model.Event series = series(4, 1, testuser2Identity, testuser3Identity);
    // Takes the seat.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);
    // Waits.
    answerAll(series.getId(), testuser3Identity, ACCEPTED);
    // Indexes 0 to 3.
    List<ZonedDateTime> dates = dates(series);

    // The same edit is used for both attempts, so only the confirmation flag differs.
    Consumer<org.welvelix.agenda.model.Event> close = edits -> edits.setOpen(false);
    // confirmClose is false on this call.
    IllegalArgumentException refusal =
                                     assertThrows(IllegalArgumentException.class,
                                                  () -> split(series, dates.get(1), testuser1Identity, close,
                                                              List.of(), List.of(), false, false));
    // Message key of the missing confirmation.
    assertEquals("agenda.capacity.closeNeedsConfirmation", refusal.getMessage());

    // Same split with confirmClose true.
    org.welvelix.agenda.model.Event continuation =
                                                    split(series, dates.get(1), testuser1Identity, close, List.of(),
                                                          List.of(), true, false);

    // Re-read after the confirmed split.
    org.welvelix.agenda.model.Event stored = agendaEventService.getEventById(continuation.getId());
    // Stored closed.
    assertEquals(Boolean.FALSE, stored.getOpen());
    // A null capacity is read as 0, so either form of "no limit" passes.
    assertEquals(0, stored.getCapacity() == null ? 0 : stored.getCapacity());
    // testuser3, once waiting, now has a YES on the continuation.
    assertEquals(ACCEPTED, responseAt(continuation.getId(), testuser3Identity, null));
  }

  /**
   * Capacity 2 with one YES: nobody waits, so closing needs no confirmation.
   */
  @Test
  public void aSplitThatClosesTheEventWhileNobodyWaitsNeedsNoConfirmation() throws Exception {
    // Capacity 2 with a single YES: closing it loses no one
    org.welvelix.agenda.model.Event series = series(4, 2, testuser2Identity);
    // One seat of 2 taken.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);
    // Indexes 0 to 3.
    List<ZonedDateTime> dates = dates(series);

    // confirmClose stays false, and the split must still succeed.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            dates.get(1),
                                                            testuser1Identity,
                                                            edits -> edits.setOpen(false),
                                                            List.of(),
                                                            List.of(),
                                                            false,
                                                            false);

    // Stored closed.
    assertEquals(Boolean.FALSE, agendaEventService.getEventById(continuation.getId()).getOpen());
  }

  /**
   * Capacity 2 with the creator testuser1 also invited: its YES and testuser2's YES fill the
   * seats, testuser3 waits. Moving the continuation one hour later keeps only the requester's YES,
   * and the others return to NEEDS_ACTION, including the waiting one.
   */
  @Test
  public void aSplitThatMovesADateStartsEveryAnswerButTheUsersOver() throws Exception {
    // Moving a date restarts every answer on the continuation but the requester's
    org.welvelix.agenda.model.Event series = series(4, 2, testuser1Identity, testuser2Identity, testuser3Identity);
    // The requester answers too, so its own answer can be checked after the move.
    answerAll(series.getId(), testuser1Identity, ACCEPTED);
    // Second seat.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);
    // Beyond capacity 2.
    answerAll(series.getId(), testuser3Identity, ACCEPTED);
    // Capacity 2: the third answer waits
    assertEquals(WAITING, responseAt(series.getId(), testuser3Identity, null));
    // Index 1; the continuation starts here before the edit moves it.
    ZonedDateTime splitFrom = dates(series).get(1);

    // testuser1 is both the requester and an attendee.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            splitFrom,
                                                            testuser1Identity,
                                                            edits -> {
                                                              // One hour later than the series' time on that day.
                                                              edits.setStart(splitFrom.plusHours(1));
                                                              // Keeps the one-hour length.
                                                              edits.setEnd(splitFrom.plusHours(2));
                                                            },
                                                            List.of(),
                                                            List.of(),
                                                            false,
                                                            false);

    // The requester's own answer survives the move.
    assertEquals(ACCEPTED, responseAt(continuation.getId(), testuser1Identity, null));
    // Reset to no answer.
    assertEquals(NEEDS_ACTION, responseAt(continuation.getId(), testuser2Identity, null));
    // The waiting answer is reset too rather than carried as WAITING.
    assertEquals(NEEDS_ACTION, responseAt(continuation.getId(), testuser3Identity, null));
  }

  /**
   * A weekly rule on all seven weekdays, rewritten with the same days in reverse order, gives the
   * same dates, so the split must not count it as a move and must keep testuser2's answer.
   */
  @Test
  public void aRecurrencePatternListedInAnotherOrderMovesNoDate() throws Exception {
    // The same weekdays listed in another order give the same dates: the answers
    // are kept
    org.welvelix.agenda.model.Event event = seriesEvent(6, 0);
    // WEEKLY type together with WEEKLY frequency.
    event.getRecurrence().setType(EventRecurrenceType.WEEKLY);
    // Repeats every week.
    event.getRecurrence().setFrequency(EventRecurrenceFrequency.WEEKLY);
    // All seven days: one date per day, the same set as a daily series of 6 dates.
    event.getRecurrence().setByDay(List.of("MO", "TU", "WE", "TH", "FR", "SA", "SU"));
    // Creator testuser1, guest testuser2.
    org.welvelix.agenda.model.Event series = createEvent(event, id(testuser1Identity), testuser2Identity);
    // Answer for the whole series.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);

    // Split at index 2.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            dates(series).get(2),
                                                            testuser1Identity,
                                                            edits -> {
                                                              // Builds a fresh recurrence from a clone rather than
                                                              // editing the one the edits object carries.
                                                              EventRecurrence recurrence = edits.getRecurrence().clone();
                                                              // Same seven days, reversed.
                                                              recurrence.setByDay(List.of("SU", "SA", "FR", "TH", "WE", "TU", "MO"));
                                                              // Puts the reordered rule on the continuation.
                                                              edits.setRecurrence(recurrence);
                                                            },
                                                            List.of(),
                                                            List.of(),
                                                            false,
                                                            false);

    // Kept, so the reorder was not taken as a change of dates.
    assertEquals(ACCEPTED, responseAt(continuation.getId(), testuser2Identity, null));
  }

  /**
   * After a split at index 2, testuser2's open-ended row on the original ends at the split date,
   * and testuser3's row starting at index 4 leaves the original.
   */
  @Test
  public void theSeriesRowsEndAtTheSplitDate() throws Exception {
    // On the original, a row with no recorded end is capped at the split date
    org.welvelix.agenda.model.Event series = series(6, 0, testuser2Identity);
    // Indexes 0 to 5.
    List<ZonedDateTime> dates = dates(series);

    // One row with no end.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);
    // testuser3 gets a row starting at index 4, after the split date.
    answerFrom(series.getId(), dates.get(4), testuser3Identity, ACCEPTED);

    // Default split at index 2.
    split(series, dates.get(2));

    // testuser2 rows on the original.
    List<EventAttendee> rows = rows(series.getId(), testuser2Identity);
    // Still one row.
    assertEquals(1, rows.size());
    // Its until is the split date, compared by instant.
    assertTrue(rows.get(0).getUntilOccurrenceId().isEqual(dates.get(2)));
    // A row starting after the split date leaves the series
    assertTrue(rows(series.getId(), testuser3Identity).isEmpty());
  }

  /**
   * testuser2 answers ACCEPTED for the series, then DECLINED from index 1, which gives two rows.
   * Split at index 3: only the DECLINED row is in force from there, so only it moves, with no
   * start date.
   */
  @Test
  public void onlyThePartOfTheRowsFromTheSplitOnIsCarriedOver() throws Exception {
    // Only the answer in force from the split date on is carried over
    org.welvelix.agenda.model.Event series = series(6, 0, testuser2Identity);
    // Indexes 0 to 5.
    List<ZonedDateTime> dates = dates(series);

    // One open-ended row.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);
    // Caps the ACCEPTED row at index 1 and adds a DECLINED row from index 1 on.
    answerFrom(series.getId(), dates.get(1), testuser2Identity, DECLINED);
    // Two rows now.
    assertEquals(2, rows(series.getId(), testuser2Identity).size());

    // Split at index 3.
    org.welvelix.agenda.model.Event continuation = split(series, dates.get(3));

    // testuser2 rows on the continuation.
    List<EventAttendee> rows = rows(continuation.getId(), testuser2Identity);
    // Only one row is carried.
    assertEquals(1, rows.size());
    // The DECLINED row started before the continuation: it covers all its dates
    assertEquals(DECLINED, rows.get(0).getResponse());
    // A null from means the row covers the continuation from its first date.
    assertNull(rows.get(0).getFromOccurrenceId());
  }

  /**
   * testuser2 sets one reminder on the series. When no date moves, it is copied to the
   * continuation; when the continuation moves an hour later, it is not. In both cases testuser1,
   * the editor, has reminders on the continuation.
   */
  @Test
  public void theRemindersOfTheAttendeesCarriedOverAreCopied() throws Exception {
    // An attendee's reminders follow its answer to the continuation, unless a
    // date moves
    for (boolean movesADate : new boolean[] { false, true }) {
      // Fresh series per loop case.
      org.welvelix.agenda.model.Event series = series(4, 0, testuser2Identity);
      // testuser2 must have an answer to be carried over.
      answerAll(series.getId(), testuser2Identity, ACCEPTED);
      // Saves a single reminder of type HOUR for testuser2 on the stored series.
      agendaEventReminderService.saveEventReminders(agendaEventService.getEventById(series.getId()),
                                                    List.of(new EventReminder(0,
                                                                              0,
                                                                              0,
                                                                              2,
                                                                              ReminderPeriodType.HOUR,
                                                                              null)),
                                                    id(testuser2Identity));

      // Index 1.
      ZonedDateTime splitFrom = dates(series).get(1);
      // Same split in both cases except for the move.
      org.welvelix.agenda.model.Event continuation = split(series,
                                                              splitFrom,
                                                              testuser1Identity,
                                                              edits -> {
                                                                // Only the moving case shifts start and end.
                                                                if (movesADate) {
                                                                  // One hour later.
                                                                  edits.setStart(splitFrom.plusHours(1));
                                                                  // Keeps the one-hour length.
                                                                  edits.setEnd(splitFrom.plusHours(2));
                                                                }
                                                              },
                                                              List.of(),
                                                              List.of(),
                                                              false,
                                                              false);

      // testuser2's reminders on the continuation.
      List<EventReminder> reminders =
                                    agendaEventReminderService.getEventReminders(continuation.getId(),
                                                                                 id(testuser2Identity));
      // One reminder when nothing moved, none when a date moved.
      assertEquals("moves a date: " + movesADate, movesADate ? 0 : 1, reminders.size());
      // The editor has reminders on the continuation
      assertFalse(agendaEventReminderService.getEventReminders(continuation.getId(), id(testuser1Identity))
                                            .isEmpty());
    }
  }

  /**
   * A split publishes exactly one creation, for the continuation, flagged both ADDED and SPLIT,
   * and testuser2's ACCEPTED answer survives.
   */
  @Test
  public void theContinuationIsPublishedAsASplitAndKeepsItsAnswers() throws Exception {
    // Creator testuser1, guest testuser2.
    org.welvelix.agenda.model.Event series = series(4, 0, testuser2Identity);
    // Answer for the whole series.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);

    // Creating the series above already published a creation; clearing keeps only the split's own
    // creation.
    CREATIONS.clear();
    // Default split at index 1.
    org.welvelix.agenda.model.Event continuation = split(series, dates(series).get(1));

    // Only one creation was published.
    assertEquals(1, CREATIONS.size());
    // It is the continuation's.
    assertEquals(continuation.getId(), CREATIONS.get(0).getEventId());
    // Flagged as a new event.
    assertTrue(CREATIONS.get(0).hasModification(ADDED));
    // Flagged as the result of a split.
    assertTrue(CREATIONS.get(0).hasModification(SPLIT));
    // The answers carried over are kept
    assertEquals(ACCEPTED, responseAt(continuation.getId(), testuser2Identity, null));
  }

  /**
   * Spies on the service's private attendee service to check its sendInvitations calls. With no
   * date moving, the participants are notified once each with an UPDATED and SPLIT change that is
   * not ADDED, the added user among them. With a date moving, they are invited to the continuation
   * with ADDED and SPLIT, and never with UPDATED.
   */
  @Test
  public void aSplitTellsTheParticipantsTheEventChangedOrInvitesThemWhenADateMoves() throws Exception {
    // The attendee service is a private field of AgendaEventServiceImpl.
    Field attendeeServiceField = AgendaEventServiceImpl.class.getDeclaredField("attendeeService");
    // Required because the field is private.
    attendeeServiceField.setAccessible(true);
    // The cast assumes the fixture's attendee service is this implementation.
    AgendaEventAttendeeServiceImpl spiedAttendeeService =
                                                        spy((AgendaEventAttendeeServiceImpl) agendaEventAttendeeService);
    // From here on, the service calls the spy.
    attendeeServiceField.set(agendaEventService, spiedAttendeeService);

    // The finally block puts the real attendee service back, even after a failed verification.
    try {
      // No date moves: the participants are told the event changed, each once,
      // with the added user among them
      org.welvelix.agenda.model.Event series = series(6, 0, testuser2Identity);
      // Indexes 0 to 5.
      List<ZonedDateTime> dates = dates(series);
      // One ACCEPTED row with no end.
      answerAll(series.getId(), testuser2Identity, ACCEPTED);
      // Splits testuser2 into two rows, ACCEPTED until index 4 and TENTATIVE from index 4, both
      // lying in the continuation split at index 2; the verification below still expects testuser2
      // only once in the recipients.
      answerFrom(series.getId(), dates.get(4), testuser2Identity, TENTATIVE);

      // sendInvitation is true, and testuser4 is added.
      split(series,
            dates.get(2),
            testuser1Identity,
            edits -> {
            },
            List.of(testuser4Identity),
            List.of(),
            false,
            true);

      // The first matcher counts testuser2 exactly once and requires testuser4 among the
      // recipients; the second checks the modification flags.
      verify(spiedAttendeeService).sendInvitations(any(),
                                                   argThat(attendees -> attendees.stream()
                                                                                 .filter(row -> row.getIdentityId() == id(testuser2Identity))
                                                                                 .count() == 1
                                                       && attendees.stream()
                                                                   .anyMatch(row -> row.getIdentityId() == id(testuser4Identity))),
                                                   argThat(modification -> modification.hasModification(UPDATED)
                                                       && modification.hasModification(SPLIT) && !modification.hasModification(ADDED)));
      // Forgets the first split's calls, so the next verifications only see the second split.
      Mockito.clearInvocations(spiedAttendeeService);

      // A date moves: the participants are invited to the continuation, not told
      // of a change
      org.welvelix.agenda.model.Event moved = series(4, 0, testuser2Identity);
      // Index 1 of the second series.
      ZonedDateTime splitFrom = dates(moved).get(1);
      // The continuation moves one hour later.
      split(moved,
            splitFrom,
            testuser1Identity,
            edits -> {
              // One hour later.
              edits.setStart(splitFrom.plusHours(1));
              // Keeps the one-hour length.
              edits.setEnd(splitFrom.plusHours(2));
            },
            List.of(),
            List.of(),
            false,
            true);

      // Invitations go out as ADDED and SPLIT.
      verify(spiedAttendeeService).sendInvitations(any(),
                                                   any(),
                                                   argThat(modification -> modification.hasModification(ADDED)
                                                       && modification.hasModification(SPLIT)));
      // never() rejects any call carrying UPDATED in this second split.
      verify(spiedAttendeeService, never()).sendInvitations(any(),
                                                            any(),
                                                            argThat(modification -> modification.hasModification(UPDATED)));
    } finally {
      // Restores the real attendee service.
      attendeeServiceField.set(agendaEventService, agendaEventAttendeeService);
    }
  }

  /**
   * splitEvent refuses a split at the first date, since the continuation would be the whole
   * series, and also refuses a split at a time that is not a date of the series: one day after the
   * last date or one day before the first.
   */
  @Test
  public void aSplitFromTheFirstDateOrFromNoDateOfTheSeriesIsRefused() throws Exception {
    // From the first date, the continuation would be the whole series
    org.welvelix.agenda.model.Event series = series(4, 0);
    // Indexes 0 to 3.
    List<ZonedDateTime> dates = dates(series);

    // Three split points, tried in turn.
    for (ZonedDateTime splitFrom : List.of(dates.get(0), dates.get(3).plusDays(1), dates.get(0).minusDays(1))) {
      // The default split with no edits.
      IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class,
                                                      () -> split(series, splitFrom));
      // The same message key for all three refusals.
      assertEquals("agenda.seriesSplit.notAllowed", refusal.getMessage());
    }
  }

  /**
   * An all-day series in New York (UTC-5 or UTC-4): the split must happen on firstDay+2 in New
   * York, not on a neighbouring day in UTC, answers stay, and the original ends on firstDay+1.
   */
  @Test
  public void anAllDaySeriesWestOfUtcIsSplitOnItsOwnDay() throws Exception {
    // An all-day series west of UTC is split on the day of the split date in its
    // own zone, not on the day before
    ZoneId newYork = ZoneId.of("America/New_York");
    // First day in New York's own calendar.
    LocalDate firstDay = LocalDate.now(newYork).plusDays(60);

    // Five dates.
    org.welvelix.agenda.model.Event event = seriesEvent(5, 0);
    // All-day.
    event.setAllDay(true);
    // The series' own zone.
    event.setTimeZoneId(newYork);
    // Local midnight in New York is 04:00Z or 05:00Z of that same day.
    event.setStart(firstDay.atStartOfDay(newYork));
    // Last second of the same local day.
    event.setEnd(firstDay.atTime(23, 59, 59).atZone(newYork));

    // Creator testuser1, guest testuser2.
    org.welvelix.agenda.model.Event series = createEvent(event, id(testuser1Identity), testuser2Identity);
    // Answer for the whole series.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);
    // Occurrence ids in New York.
    List<ZonedDateTime> dates = dates(series);
    // Guards the premise: index 2 is firstDay+2 locally.
    assertEquals(firstDay.plusDays(2), dates.get(2).toLocalDate());

    // Default split at index 2.
    org.welvelix.agenda.model.Event continuation = split(series, dates.get(2));

    // The answer is carried over, so the split was recognised as moving no date.
    assertEquals(ACCEPTED, responseAt(continuation.getId(), testuser2Identity, null));
    // The continuation's first date is the split day in New York.
    assertEquals(firstDay.plusDays(2), dates(continuation).get(0).toLocalDate());
    // Stored rule of the shortened original.
    String rule = agendaEventService.getEventById(series.getId()).getRecurrence().getRrule();
    // untilOf gives the last second of firstDay+1 in New York written in UTC, which lands at
    // 03:59:59Z or 04:59:59Z the next UTC day.
    assertTrue(rule, rule.contains("UNTIL=" + untilOf(firstDay.plusDays(1), newYork)));
  }

  /**
   * Records the SQL of a default split and expects the first statement of its transaction to be a
   * locking read of the event, before any other read in that transaction.
   */
  @Test
  public void aSplitLocksTheSeriesAsTheFirstReadOfItsTransaction() throws Exception {
    // The first statement of the split's transaction is a locking read of the series
    org.welvelix.agenda.model.Event series = series(4, 0, testuser2Identity);
    // Index 1.
    ZonedDateTime splitFrom = dates(series).get(1);

    // Captures the statements issued during the split.
    List<RecordingStatementInspector.RecordedStatement> statements =
                                                                   record(() -> split(series, splitFrom));

    // Drops statements issued outside the transaction, such as reads before it began.
    List<RecordingStatementInspector.RecordedStatement> inTransaction =
                                                                      statements.stream()
                                                                                .filter(RecordingStatementInspector.RecordedStatement::inTransaction)
                                                                                .toList();
    // Fails with the whole recording in the message; an empty transaction list also fails.
    assertTrue("the series is not locked before any other read of the transaction: "
        + statements, !inTransaction.isEmpty() && inTransaction.get(0).isLockingReadOfAnEvent());
  }

  /**
   * A date customised at index 3 lies after the split date at index 1, so it moves under the
   * continuation, keeps its own DECLINED answer, and that answer does not spread to index 2.
   */
  @Test
  public void aCustomisedDateMovesUnderTheContinuationWithItsOwnAnswers() throws Exception {
    // A customised date after the split date moves under the continuation and
    // keeps its own answers
    org.welvelix.agenda.model.Event series = series(5, 0, testuser2Identity);
    // Indexes 0 to 4.
    List<ZonedDateTime> dates = dates(series);
    // ACCEPTED for the whole series.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);
    // DECLINED at index 3 only, creating a child event for that date.
    agendaEventAttendeeService.sendEventResponse(series.getId(), dates.get(3), id(testuser2Identity), DECLINED, true);
    // Id of the customised date's child event.
    long customisedId = agendaEventService.getExceptionalOccurrenceEvent(series.getId(), dates.get(3)).getId();

    // Split at index 1, so index 3 is in the continuation.
    org.welvelix.agenda.model.Event continuation = split(series, dates.get(1));

    // The customised date is now a child of the continuation
    assertEquals(continuation.getId(), agendaEventService.getEventById(customisedId).getParentId());
    // With its own answer
    assertEquals(DECLINED, responseAt(customisedId, testuser2Identity, null));
    // Which does not spread over the other dates of the continuation
    assertNotEquals(DECLINED, responseAt(continuation.getId(), testuser2Identity, dates.get(2)));
  }

  /**
   * The mark (one hour ago) survives only change 0, no change; change 1, capacity 2, and change 2,
   * one hour later, both clear it. Nanoseconds are zeroed so the expected mark holds whole
   * seconds.
   */
  @Test
  public void theContinuationKeepsTheReachedMarkUnderTheSameLimitAndDatesOnly() throws Exception {
    // The continuation keeps the date the limit was reached only when neither the
    // limit nor the dates change
    ZonedDateTime reached = ZonedDateTime.now(ZoneOffset.UTC).minusHours(1).withNano(0);

    // Same limit, same dates
    Consumer<org.welvelix.agenda.model.Event> sameEdits = edits -> {
    };
    // Higher limit
    Consumer<org.welvelix.agenda.model.Event> loweredEdits = edits -> edits.setCapacity(2);
    // Dates moved by an hour
    Consumer<org.welvelix.agenda.model.Event> movedEdits = edits -> {
      // One hour later than the split date's time.
      edits.setStart(edits.getStart().plusHours(1));
      // End moves by the same hour, keeping the length.
      edits.setEnd(edits.getEnd().plusHours(1));
    };

    // Index 0 no change, 1 capacity 2, 2 moved an hour.
    List<Consumer<org.welvelix.agenda.model.Event>> changes = List.of(sameEdits, loweredEdits, movedEdits);
    // One fresh series per change.
    for (int i = 0; i < changes.size(); i++) {
      // Capacity 1 with testuser2 as the only guest.
      org.welvelix.agenda.model.Event series = series(4, 1, testuser2Identity);
      // Saves the mark directly, through a base-class helper, without any answers reaching the
      // limit.
      saveCapacityReachedDate(series.getId(), reached);

      // Split at index 1 with the change of this loop case.
      org.welvelix.agenda.model.Event continuation = split(series,
                                                              dates(series).get(1),
                                                              testuser1Identity,
                                                              changes.get(i),
                                                              List.of(),
                                                              List.of(),
                                                              false,
                                                              false);

      // The mark read from the stored continuation.
      ZonedDateTime mark = agendaEventService.getEventById(continuation.getId()).getCapacityReachedDate();
      // Only the unchanged case keeps a mark.
      if (i == 0) {
        // Present.
        assertNotNull(mark);
        // Same instant as the saved mark.
        assertTrue(mark.isEqual(reached));
      } else {
        // Cleared for both the new limit and the moved dates.
        assertNull("change " + i, mark);
      }
    }
  }

  /**
   * Capacity 1, testuser2 holds the seat and testuser3 waits. The continuation has capacity 2:
   * testuser3 is promoted and the two YES answers fill it from creation, so the continuation
   * carries a mark but no "capacity reached" notification is published, not even after testuser2
   * answers again.
   */
  @Test
  public void theContinuationUnderANewLimitIsMarkedFromTheAnswersCarriedOver() throws Exception {
    // Under a new limit that the answers carried over reach, the continuation is
    // marked from its creation, without publishing that the limit was reached
    org.welvelix.agenda.model.Event series = series(4, 1, testuser2Identity, testuser3Identity);
    // Indexes 0 to 3.
    List<ZonedDateTime> dates = dates(series);
    // Takes the seat.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);
    // Waits.
    answerAll(series.getId(), testuser3Identity, ACCEPTED);
    // Waiting at index 1, the split date.
    assertEquals(WAITING, responseAt(series.getId(), testuser3Identity, dates.get(1)));
    // The series' own answers may have published a notification already; clearing keeps only what
    // the split and later answer publish.
    REACHED.clear();

    // Capacity 2 on the continuation.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            dates.get(1),
                                                            testuser1Identity,
                                                            edits -> edits.setCapacity(2),
                                                            List.of(),
                                                            List.of(),
                                                            false,
                                                            false);

    // The seat was given on the continuation
    assertEquals(ACCEPTED, responseAt(continuation.getId(), testuser3Identity, dates.get(1)));
    // Marked: the YES answers reach the limit from creation on
    assertNotNull(agendaEventService.getEventById(continuation.getId()).getCapacityReachedDate());
    // The split published nothing.
    assertTrue(REACHED.isEmpty());

    // Answering again does not publish it either
    answerAll(continuation.getId(), testuser2Identity, ACCEPTED);
    // Answering again does not publish either.
    assertTrue(REACHED.isEmpty());
  }

  /**
   * testuser3 waits on a customised index 0 date, which stays with the original. Closing a
   * continuation that starts at index 2 succeeds without confirmation, and index 0 keeps its
   * waiting answer.
   */
  @Test
  public void aDateCustomisedBeforeTheSplitDoesNotCountInTheClosingGuard() throws Exception {
    // A date customised before the split date is not part of the continuation:
    // its waiting list does not ask for a confirmation of the closing
    org.welvelix.agenda.model.Event series = series(4, 1, testuser2Identity, testuser3Identity);
    // Indexes 0 to 3.
    List<ZonedDateTime> dates = dates(series);
    // Index 0 only: takes its single seat.
    agendaEventAttendeeService.sendEventResponse(series.getId(), dates.get(0), id(testuser2Identity), ACCEPTED, true);
    // Index 0 only: waits there.
    agendaEventAttendeeService.sendEventResponse(series.getId(), dates.get(0), id(testuser3Identity), ACCEPTED, true);
    // Id of the customised first date.
    long firstDateId = agendaEventService.getExceptionalOccurrenceEvent(series.getId(), dates.get(0)).getId();
    // The customised date is full on its own
    assertEquals(WAITING, responseAt(firstDateId, testuser3Identity, null));

    // Split at index 2, closing the continuation with confirmClose false.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            dates.get(2),
                                                            testuser1Identity,
                                                            edits -> edits.setOpen(false),
                                                            List.of(),
                                                            List.of(),
                                                            false,
                                                            false);

    // Closed without any confirmation.
    assertEquals(Boolean.FALSE, agendaEventService.getEventById(continuation.getId()).getOpen());
    // The earlier date still has its waiting answer.
    assertEquals(WAITING, responseAt(firstDateId, testuser3Identity, null));
  }

  /**
   * Four changes, each paired with the zone the series was read in. 0: moved into New York, then
   * zone cleared, read zone none. 1: names UTC, the series' zone. 2: New York, read in New York.
   * 3: New York, read zone none. Only 3 restarts testuser2's answer, and 0 and 2 leave the
   * continuation in UTC.
   */
  @Test
  public void aSplitKeepsTheAnswersUnlessItNamesAnotherZone() throws Exception {
    // A change that says nothing of the zone, names the series' zone, or names
    // the zone the series was read in keeps the answers; a change naming another
    // zone restarts them
    ZoneId newYork = ZoneId.of("America/New_York");
    // Puts the zone and both times into New York without changing their instants.
    Consumer<org.welvelix.agenda.model.Event> inNewYork = edits -> {
      // Names New York as the event's zone.
      edits.setTimeZoneId(newYork);
      // Same instant, New York offset.
      edits.setStart(edits.getStart().withZoneSameInstant(newYork));
      // Same instant, New York offset.
      edits.setEnd(edits.getEnd().withZoneSameInstant(newYork));
    };
    // Change 0: the times are in New York, but the zone field is cleared.
    List<Consumer<org.welvelix.agenda.model.Event>> changes = List.of(edits -> {
      // Reuses the New York change.
      inNewYork.accept(edits);
      // Clears the zone afterwards.
      edits.setTimeZoneId(null);
    }, edits -> edits.setTimeZoneId(ZoneId.of("UTC")), inNewYork, inNewYork);
    // asList because List.of refuses null elements.
    List<ZoneId> readZones = asList(null, null, newYork, null);
    // One fresh series per change.
    for (int i = 0; i < changes.size(); i++) {
      // Creator testuser1, guest testuser2.
      org.welvelix.agenda.model.Event series = series(4, 0, testuser2Identity);
      // Answer for the whole series.
      answerAll(series.getId(), testuser2Identity, ACCEPTED);

      // Index 1, with this loop case's change and read zone.
      org.welvelix.agenda.model.Event continuation = split(series,
                                                              dates(series).get(1),
                                                              testuser1Identity,
                                                              changes.get(i),
                                                              List.of(),
                                                              List.of(),
                                                              false,
                                                              false,
                                                              readZones.get(i));
      // Changes 0 to 2 keep ACCEPTED; change 3 restarts it.
      assertEquals("change " + i,
                   i < 3 ? ACCEPTED : NEEDS_ACTION,
                   responseAt(continuation.getId(), testuser2Identity, null));
      // The continuation stays in the series' zone
      if (i == 0 || i == 2) {
        // Changes 0 and 2 keep the series' UTC zone on the continuation.
        assertEquals("change " + i,
                     ZoneOffset.UTC,
                     agendaEventService.getEventById(continuation.getId()).getTimeZoneId());
      }
    }
  }

  /**
   * Paris Monday 17:30 is 00:30 or 01:30 on Tuesday in Tokyo (UTC+9), depending on Paris's offset.
   * A rule naming TU written by a client reading in Tokyo must be stored as MO in Paris, with the
   * same dates as the series from index 2 and the answer kept.
   */
  @Test
  public void aWeeklyRuleWrittenInTheZoneTheSeriesWasReadInNamesTheSeriesWeekday() throws Exception {
    // A series on Paris Monday 17:30, read in Tokyo where it falls on Tuesday: a
    // rule on Tuesday written in Tokyo is the series' Monday
    ZoneId tokyo = ZoneId.of("Asia/Tokyo");
    // testuser2 is the only guest.
    org.welvelix.agenda.model.Event series = weeklySeriesAt1730InParis(List.of("MO"));
    // Answer for the whole series.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);
    // Indexes 0 to 5.
    List<ZonedDateTime> dates = dates(series);

    // The last argument gives the zone the series was read in.
    org.welvelix.agenda.model.Event continuation =
                                                    split(series,
                                                          dates.get(2),
                                                          testuser1Identity,
                                                          edits -> {
                                                            // Expresses the edits in Tokyo.
                                                            inZone(edits, tokyo);
                                                            // TU is Monday evening Paris as seen from Tokyo.
                                                            edits.getRecurrence().setByDay(new ArrayList<>(List.of("TU")));
                                                            // Three dates: indexes 2 to 4 of the series.
                                                            edits.getRecurrence().setCount(3);
                                                          },
                                                          List.of(),
                                                          List.of(),
                                                          false,
                                                          false,
                                                          tokyo);

    // Re-read after the split.
    org.welvelix.agenda.model.Event stored = agendaEventService.getEventById(continuation.getId());
    // Stays in the series' zone.
    assertEquals(ZoneId.of("Europe/Paris"), stored.getTimeZoneId());
    // TU read in Tokyo became MO in Paris.
    assertEquals(List.of("MO"), stored.getRecurrence().getByDay());
    // Instants of indexes 2 to 4.
    assertEquals(dates.subList(2, 5).stream().map(ZonedDateTime::toInstant).toList(),
                 dates(continuation).stream().map(ZonedDateTime::toInstant).toList());
    // Same dates, so the answer is kept.
    assertEquals(ACCEPTED, responseAt(continuation.getId(), testuser2Identity, null));
  }

  /**
   * A rule on Monday and Tuesday left as stored keeps MO,TU even when the edits are in Tokyo,
   * where those Paris evenings fall on Tuesday and Wednesday. A CUSTOM rule on other weekdays is
   * stored exactly as the edit gives it.
   */
  @Test
  public void aRuleOnSeveralWeekdaysAsStoredIsKeptWhicheverZoneItWasReadIn() throws Exception {
    // A rule on several weekdays left as stored is kept, even when read in Tokyo
    ZoneId tokyo = ZoneId.of("Asia/Tokyo");
    // Monday and Tuesday at 17:30 in Paris.
    org.welvelix.agenda.model.Event series = weeklySeriesAt1730InParis(List.of("MO", "TU"));
    // Answer for the whole series.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);
    // Indexes 0 to 5.
    List<ZonedDateTime> dates = dates(series);

    // Only the zone and count change, not the weekdays.
    org.welvelix.agenda.model.Event continuation = split(series, dates.get(2), testuser1Identity, edits -> {
      // Edits in Tokyo.
      inZone(edits, tokyo);
      // Three dates: indexes 2 to 4.
      edits.getRecurrence().setCount(3);
    }, List.of(), List.of(), false, false, tokyo);
    // Weekdays unshifted.
    assertEquals(List.of("MO", "TU"),
                 agendaEventService.getEventById(continuation.getId()).getRecurrence().getByDay());
    // Same instants as indexes 2 to 4.
    assertEquals(dates.subList(2, 5).stream().map(ZonedDateTime::toInstant).toList(),
                 dates(continuation).stream().map(ZonedDateTime::toInstant).toList());
    // Same dates, so the answer is kept.
    assertEquals(ACCEPTED, responseAt(continuation.getId(), testuser2Identity, null));

    // A custom rule on other weekdays is stored as given
    org.welvelix.agenda.model.Event other = weeklySeriesAt1730InParis(List.of("MO", "TU"));

    // CUSTOM type with MO,TU,WE in Tokyo.
    org.welvelix.agenda.model.Event customised = split(other,
                                                          dates(other).get(2),
                                                          testuser1Identity,
                                                          edits -> {
                                                            // Edits in Tokyo.
                                                            inZone(edits, tokyo);
                                                            // CUSTOM marks the rule as hand-written.
                                                            edits.getRecurrence().setType(EventRecurrenceType.CUSTOM);
                                                            // A mutable list so the rule can be changed later.
                                                            edits.getRecurrence().setByDay(new ArrayList<>(List.of("MO",
                                                                                                                   "TU",
                                                                                                                   "WE")));
                                                          },
                                                          List.of(),
                                                          List.of(),
                                                          false,
                                                          false,
                                                          tokyo);
    // Stored as given, with no shift.
    assertEquals(List.of("MO", "TU", "WE"),
                 agendaEventService.getEventById(customised.getId()).getRecurrence().getByDay());
  }

  /**
   * The WEEK_DAYS preset MO to FR chosen in Tokyo stays MO to FR in Paris. Paris Friday 17:30 is
   * Saturday in Tokyo, so a shift would have put dates on Paris weekends.
   */
  @Test
  public void aWeekdaysPresetChosenInAnotherZoneNamesTheEventsWeekdays() throws Exception {
    // The weekdays preset chosen in Tokyo names the weekdays of the event in Paris
    ZoneId tokyo = ZoneId.of("Asia/Tokyo");
    // A Monday-only series.
    org.welvelix.agenda.model.Event series = weeklySeriesAt1730InParis(List.of("MO"));
    // Indexes 0 to 5.
    List<ZonedDateTime> dates = dates(series);

    // Seven dates from index 2.
    org.welvelix.agenda.model.Event continuation = split(series, dates.get(2), testuser1Identity, edits -> {
      // Edits in Tokyo.
      inZone(edits, tokyo);
      // WEEK_DAYS preset.
      edits.getRecurrence().setType(EventRecurrenceType.WEEK_DAYS);
      // Monday to Friday.
      edits.getRecurrence().setByDay(new ArrayList<>(List.of("MO", "TU", "WE", "TH", "FR")));
      // Seven dates.
      edits.getRecurrence().setCount(7);
    }, List.of(), List.of(), false, false, tokyo);
    // Stored without a shift.
    assertEquals(List.of("MO", "TU", "WE", "TH", "FR"),
                 agendaEventService.getEventById(continuation.getId()).getRecurrence().getByDay());
    // Seven dates, none on a weekend in Paris
    assertEquals(7, dates(continuation).size());
    // Each date converted to Paris must fall on a weekday.
    assertTrue(dates(continuation).stream()
                                  .map(date -> date.withZoneSameInstant(ZoneId.of("Europe/Paris")).getDayOfWeek())
                                  .allMatch(day -> !SATURDAY.equals(day) && !SUNDAY.equals(day)));
  }

  /**
   * Paris 17:30 on the 10th is 00:30 or 01:30 on the 11th in Tokyo. A monthly rule on "11" written
   * in Tokyo, with or without the zone field, must be stored as "10", while "20" is kept.
   */
  @Test
  public void aMonthlyRuleWrittenInTheZoneTheSeriesWasReadInNamesTheSeriesDay() throws Exception {
    // A series on Paris the 10th at 17:30, read in Tokyo where it falls on the
    // 11th: an 11 written in Tokyo is the series' 10, other days are kept
    ZoneId tokyo = ZoneId.of("Asia/Tokyo");
    // Series zone.
    ZoneId paris = ZoneId.of("Europe/Paris");
    // The 10th of the month two months ahead.
    LocalDate tenth = LocalDate.now(paris).plusMonths(2).withDayOfMonth(10);
    // Three written days; substring(0, 2) gives "11", "20" and "11".
    for (String writtenDay : List.of("11", "20", "11 with no zone")) {
      // Four dates.
      org.welvelix.agenda.model.Event event = seriesEvent(4, 0);
      // Paris zone.
      event.setTimeZoneId(paris);
      // 17:30 on the 10th.
      event.setStart(tenth.atTime(17, 30).atZone(paris));
      // 30 minutes long.
      event.setEnd(event.getStart().plusMinutes(30));
      // Monthly.
      event.getRecurrence().setFrequency(EventRecurrenceFrequency.MONTHLY);
      // The 10th of each month.
      event.getRecurrence().setByMonthDay(new ArrayList<>(List.of("10")));
      // Creator testuser1, guest testuser2.
      org.welvelix.agenda.model.Event series = createEvent(event, id(testuser1Identity), testuser2Identity);

      // The second date by construction: the 10th of the next month at 17:30 Paris.
      ZonedDateTime secondDate = tenth.plusMonths(1).atTime(17, 30).atZone(paris);
      // Split at that date, read in Tokyo.
      org.welvelix.agenda.model.Event continuation = split(series, secondDate, testuser1Identity, edits -> {
        // Edits in Tokyo.
        inZone(edits, tokyo);
        // The third case clears the zone field while keeping the Tokyo times.
        if (writtenDay.endsWith("no zone")) {
          // No zone on the edits.
          edits.setTimeZoneId(null);
        }
        // The first two characters: "11" or "20".
        edits.getRecurrence().setByMonthDay(new ArrayList<>(List.of(writtenDay.substring(0, 2))));
      }, List.of(), List.of(), false, false, tokyo);
      // "11" in Tokyo becomes "10" in Paris; "20" is kept.
      assertEquals(writtenDay,
                   List.of(writtenDay.startsWith("11") ? "10" : writtenDay),
                   agendaEventService.getEventById(continuation.getId()).getRecurrence().getByMonthDay());
    }
  }

  /**
   * A New York series ending by UNTIL on lastDay. Whether the edit clears the recurrence or leaves
   * it, the continuation must end at the last second of lastDay in New York, written in UTC, which
   * lands on the next UTC day.
   */
  @Test
  public void aContinuationKeepingTheSeriesEndEndsOnItsLastDayBehindTheServersZone() throws Exception {
    // A series ending on a day in New York: the continuation keeping that end
    // ends at the last second of that day in New York
    ZoneId newYork = ZoneId.of("America/New_York");
    // First day in New York's calendar.
    LocalDate firstDay = LocalDate.now(newYork).plusDays(60);
    // The last day of the series, five days later.
    LocalDate lastDay = firstDay.plusDays(5);
    // 0: no recurrence on the edits; 1: recurrence unchanged.
    List<Consumer<org.welvelix.agenda.model.Event>> changes =
                                                               List.of(edits -> edits.setRecurrence(null),
                                                                       edits -> {
                                                                       });
    // One series per change.
    for (int i = 0; i < changes.size(); i++) {
      // seriesEvent sets a count of 0; the until set below gives the end.
      org.welvelix.agenda.model.Event event = seriesEvent(0, 0);
      // New York zone.
      event.setTimeZoneId(newYork);
      // 9:00 local.
      event.setStart(firstDay.atTime(9, 0).atZone(newYork));
      // One hour long.
      event.setEnd(firstDay.atTime(10, 0).atZone(newYork));
      // Ends on lastDay.
      event.getRecurrence().setUntil(lastDay);
      // Creator testuser1, guest testuser2.
      org.welvelix.agenda.model.Event series = createEvent(event, id(testuser1Identity), testuser2Identity);

      // Split at index 2.
      org.welvelix.agenda.model.Event continuation =
                                                      split(series,
                                                            dates(series).get(2),
                                                            testuser1Identity,
                                                            changes.get(i),
                                                            List.of(),
                                                            List.of(),
                                                            false,
                                                            false);

      // Stored RRULE of the continuation.
      String rule = agendaEventService.getEventById(continuation.getId()).getRecurrence().getRrule();
      // untilOf(lastDay, newYork) is 03:59:59Z or 04:59:59Z on the UTC day after lastDay.
      assertTrue("change " + i + ": " + rule, rule.contains("UNTIL=" + untilOf(lastDay, newYork)));
    }
  }

  /**
   * A customised index 3 date, where testuser3 waits under capacity 1, moves under the
   * continuation. Closing it, or letting attendees update it, is refused without confirmation;
   * with confirmation it moves and testuser3 is accepted there.
   */
  @Test
  public void aSplitClosingAMovedDateWherePeopleWaitNeedsAConfirmation() throws Exception {
    // A customised date after the split date, where people wait, moves under the
    // continuation: closing it, or letting attendees update it, needs a confirmation
    List<Consumer<org.welvelix.agenda.model.Event>> closings =
                                                               List.of(edits -> edits.setOpen(false),
                                                                       edits -> edits.setAllowAttendeeToUpdate(true));
    // 0: close the event; 1: allow attendees to update.
    for (int i = 0; i < closings.size(); i++) {
      // The change under test.
      Consumer<org.welvelix.agenda.model.Event> closing = closings.get(i);
      // Capacity 1 with two guests.
      org.welvelix.agenda.model.Event series = series(4, 1, testuser2Identity, testuser3Identity);
      // Indexes 0 to 3.
      List<ZonedDateTime> dates = dates(series);
      // The customised date, after the split date, is full on its own
      agendaEventAttendeeService.sendEventResponse(series.getId(), dates.get(3), id(testuser2Identity), ACCEPTED, true);
      // Waits on index 3's own event.
      agendaEventAttendeeService.sendEventResponse(series.getId(), dates.get(3), id(testuser3Identity), ACCEPTED, true);
      // Id of the index 3 child event.
      long movedId = agendaEventService.getExceptionalOccurrenceEvent(series.getId(), dates.get(3)).getId();
      // Guards the premise.
      assertEquals(WAITING, responseAt(movedId, testuser3Identity, null));

      // confirmClose false.
      IllegalArgumentException refusal =
                                       assertThrows(IllegalArgumentException.class,
                                                    () -> split(series, dates.get(1), testuser1Identity, closing,
                                                                List.of(), List.of(), false, false));
      // Same key for both changes.
      assertEquals("closing " + i, "agenda.capacity.closeNeedsConfirmation", refusal.getMessage());

      // Same change, confirmClose true.
      org.welvelix.agenda.model.Event continuation =
                                                      split(series, dates.get(1), testuser1Identity, closing,
                                                            List.of(), List.of(), true, false);

      // Moved under the continuation.
      assertEquals(continuation.getId(), agendaEventService.getEventById(movedId).getParentId());
      // Accepted there.
      assertEquals("closing " + i, ACCEPTED, responseAt(movedId, testuser3Identity, null));
    }
  }

  /**
   * Only the index 3 customised date has two YES answers. A capacity of 1 on the continuation is
   * refused with index 3's date, not the split date, since the series' own rows hold no YES.
   */
  @Test
  public void aLimitBelowTheYesAnswersOfAMovedDateIsRefusedWithThatDate() throws Exception {
    // The YES answers of a customised date moving under the continuation count:
    // a limit below them is refused with that date
    org.welvelix.agenda.model.Event series = series(4, 2, testuser2Identity, testuser3Identity);
    // Indexes 0 to 3.
    List<ZonedDateTime> dates = dates(series);
    // YES on index 3 only.
    agendaEventAttendeeService.sendEventResponse(series.getId(), dates.get(3), id(testuser2Identity), ACCEPTED, true);
    // Second YES on index 3 only.
    agendaEventAttendeeService.sendEventResponse(series.getId(), dates.get(3), id(testuser3Identity), ACCEPTED, true);
    // Stored rule before the attempt.
    String rule = agendaEventService.getEventById(series.getId()).getRecurrence().getRrule();

    // Split at index 1 with capacity 1.
    CapacityBelowAcceptedException refusal =
                                           assertThrows(CapacityBelowAcceptedException.class,
                                                        () -> split(series,
                                                                    dates.get(1),
                                                                    testuser1Identity,
                                                                    edits -> edits.setCapacity(1),
                                                                    List.of(),
                                                                    List.of(),
                                                                    false,
                                                                    false));
    // Reported day is index 3's.
    assertEquals(dates.get(3).toLocalDate(), refusal.getDate());
    // The original was not shortened.
    assertEquals(rule, agendaEventService.getEventById(series.getId()).getRecurrence().getRrule());
  }

  /**
   * All-day series in Brisbane and New York, split either at the occurrence id or at local
   * midnight of the split day written in UTC. The continuation must start on splitDay, and the
   * original ends with an UNTIL on splitDay-1.
   */
  @Test
  public void anAllDaySeriesIsSplitOnTheDayItsDateIdNamesEastAndWestOfUtc() throws Exception {
    // An all-day series is split on the day its date id names in its zone, whether
    // the split date is that id or the local midnight of that day, east and west
    // of UTC
    for (ZoneId zone : List.of(ZoneId.of("Australia/Brisbane"), ZoneId.of("America/New_York"))) {
      // First day in the zone's own calendar.
      LocalDate firstDay = LocalDate.now(zone).plusDays(60);
      // The third local day.
      LocalDate splitDay = firstDay.plusDays(2);
      // A Boolean array unboxed by the for-each.
      for (boolean localMidnight : new Boolean[] { false, true }) {
        // Five dates.
        org.welvelix.agenda.model.Event event = seriesEvent(5, 0);
        // All-day.
        event.setAllDay(true);
        // Series zone.
        event.setTimeZoneId(zone);
        // Local midnight.
        event.setStart(firstDay.atStartOfDay(zone));
        // Last second of the day.
        event.setEnd(firstDay.atTime(23, 59, 59).atZone(zone));
        // Creator testuser1, guest testuser2.
        org.welvelix.agenda.model.Event series = createEvent(event, id(testuser1Identity), testuser2Identity);
        // Occurrence id of index 2, as the service reports it.
        ZonedDateTime dateId = dates(series).get(2);

        // Stored series, for its length.
        org.welvelix.agenda.model.Event stored = agendaEventService.getEventById(series.getId());
        // Just under 24 hours.
        Duration duration = Duration.between(stored.getStart(), stored.getEnd());
        // Brisbane (UTC+10): local midnight is 14:00Z the previous UTC day; New York: 04:00Z or
        // 05:00Z the same day.
        ZonedDateTime splitFrom = localMidnight
                                               // The local midnight of the split day, in UTC
                                               ? splitDay.atStartOfDay(zone).withZoneSameInstant(ZoneOffset.UTC)
                                               : dateId;

        // splitFrom varies; the edits always start at the occurrence id.
        org.welvelix.agenda.model.Event continuation = split(series,
                                                                splitFrom,
                                                                testuser1Identity,
                                                                edits -> {
                                                                  // Start at the occurrence id.
                                                                  edits.setStart(dateId);
                                                                  // Same length as the series.
                                                                  edits.setEnd(dateId.plus(duration));
                                                                },
                                                                List.of(),
                                                                List.of(),
                                                                false,
                                                                false);

        // Failure label.
        String message = zone + (localMidnight ? ", local midnight" : ", UTC midnight");
        // The continuation starts on splitDay.
        assertEquals(message, splitDay, dates(continuation).get(0).toLocalDate());
        // The original ends on the day before the split day
        String rule = agendaEventService.getEventById(series.getId()).getRecurrence().getRrule();
        // UNTIL at the last second of the day before splitDay.
        assertTrue(message + ": " + rule, rule.contains("UNTIL=" + untilOf(splitDay.minusDays(1), zone)));
      }
    }
  }

  /**
   * With start, end, recurrence and zone all null on the edits, the continuation repeats the
   * series' dates from index 1 and testuser2's answer stays.
   */
  @Test
  public void aChangeGivingNoDatesNorRuleContinuesTheSeriesDatesAndKeepsTheAnswers() throws Exception {
    // A change with no dates, rule nor zone continues the series' dates from the
    // split date
    org.welvelix.agenda.model.Event series = series(4, 0, testuser2Identity);
    // Answer for the whole series.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);
    // Indexes 0 to 3.
    List<ZonedDateTime> dates = dates(series);

    // Split at index 1.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            dates.get(1),
                                                            testuser1Identity,
                                                            edits -> {
                                                              // No start.
                                                              edits.setStart(null);
                                                              // No end.
                                                              edits.setEnd(null);
                                                              // No rule.
                                                              edits.setRecurrence(null);
                                                              // No zone.
                                                              edits.setTimeZoneId(null);
                                                            },
                                                            List.of(),
                                                            List.of(),
                                                            false,
                                                            false);

    // Kept.
    assertEquals(ACCEPTED, responseAt(continuation.getId(), testuser2Identity, null));
    // Instants of indexes 1 to 3.
    assertEquals(dates.subList(1, 4).stream().map(ZonedDateTime::toInstant).toList(),
                 dates(continuation).stream().map(ZonedDateTime::toInstant).toList());
  }

  /**
   * The series is weekly on its start weekday. Moving index 1 one day later with no rule makes the
   * continuation weekly on the new weekday, with 3 dates, and restarts testuser2's answer.
   */
  @Test
  public void aChangeMovingTheFirstDateToAnotherWeekdayMovesTheSeriesWeeklyRule() throws Exception {
    // Moving the first date of a weekly continuation to the next day, with no
    // rule given, moves the rule's weekday and restarts the answers
    org.welvelix.agenda.model.Event event = seriesEvent(4, 0);
    // Weekly.
    event.getRecurrence().setFrequency(EventRecurrenceFrequency.WEEKLY);
    // The two-letter weekday of the start: MONDAY gives "MO".
    event.getRecurrence().setByDay(new ArrayList<>(List.of(event.getStart().getDayOfWeek().name().substring(0, 2))));
    // Creator testuser1, guest testuser2.
    org.welvelix.agenda.model.Event series = createEvent(event, id(testuser1Identity), testuser2Identity);
    // Answer for the whole series.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);
    // Indexes 0 to 3.
    List<ZonedDateTime> dates = dates(series);
    // One day after index 1.
    ZonedDateTime moved = dates.get(1).plusDays(1);

    // Split at index 1.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            dates.get(1),
                                                            testuser1Identity,
                                                            edits -> {
                                                              // No rule given.
                                                              edits.setRecurrence(null);
                                                              // Start on the moved day.
                                                              edits.setStart(moved);
                                                              // One hour long.
                                                              edits.setEnd(moved.plusHours(1));
                                                            },
                                                            List.of(),
                                                            List.of(),
                                                            false,
                                                            false);

    // Two-letter code of the moved weekday.
    String weekday = moved.getDayOfWeek().name().substring(0, 2);
    // Single new weekday.
    assertEquals(List.of(weekday),
                 agendaEventService.getEventById(continuation.getId()).getRecurrence().getByDay());
    // Dates of the continuation.
    List<ZonedDateTime> continuationDates = dates(continuation);
    // Four minus one.
    assertEquals(3, continuationDates.size());
    // Each on the moved weekday.
    assertTrue(continuationDates.toString(),
               continuationDates.stream().allMatch(date -> moved.getDayOfWeek().equals(date.getDayOfWeek())));
    // Moving a date restarts the answer.
    assertEquals(NEEDS_ACTION, responseAt(continuation.getId(), testuser2Identity, null));
  }

  /**
   * Weekly on two weekdays, the start weekday and two days later. Index 2 is the start weekday in
   * week 2; moving it one day later changes only that weekday, leaving 2 dates in that week.
   */
  @Test
  public void aChangeMovingTheFirstDateOfASeriesOnSeveralWeekdaysMovesItsWeekdayOnly() throws Exception {
    // On a rule of several weekdays, only the weekday of the moved date changes
    org.welvelix.agenda.model.Event event = seriesEvent(4, 0);
    // The start weekday.
    DayOfWeek first = event.getStart().getDayOfWeek();
    // Weekly.
    event.getRecurrence().setFrequency(EventRecurrenceFrequency.WEEKLY);
    // The start weekday and two days later.
    event.getRecurrence()
         .setByDay(new ArrayList<>(List.of(first.name().substring(0, 2), first.plus(2).name().substring(0, 2))));
    // Creator testuser1, guest testuser2.
    org.welvelix.agenda.model.Event series = createEvent(event, id(testuser1Identity), testuser2Identity);
    // Index 2: the start weekday of the second week.
    ZonedDateTime splitFrom = dates(series).get(2);
    // One day later.
    ZonedDateTime moved = splitFrom.plusDays(1);

    // Split at index 2.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            splitFrom,
                                                            testuser1Identity,
                                                            edits -> {
                                                              // No rule given.
                                                              edits.setRecurrence(null);
                                                              // Start on the moved day.
                                                              edits.setStart(moved);
                                                              // One hour long.
                                                              edits.setEnd(moved.plusHours(1));
                                                            },
                                                            List.of(),
                                                            List.of(),
                                                            false,
                                                            false);

    // Start weekday becomes first+1; first+2 is kept.
    assertEquals(List.of(first.plus(1).name().substring(0, 2), first.plus(2).name().substring(0, 2)),
                 agendaEventService.getEventById(continuation.getId()).getRecurrence().getByDay());
    // Four minus two: the moved date and the next day, which is first+2.
    assertEquals(List.of(moved.toInstant(), moved.plusDays(1).toInstant()),
                 dates(continuation).stream().map(ZonedDateTime::toInstant).toList());
  }

  /**
   * Every other week on MO,TH. The continuation's first Monday, monday+14, moves to the Sunday
   * before it, monday+13. Counting weeks from Monday, the continuation repeats from that Sunday's
   * week: Thursday 24 and Sunday 27, then Thursday 38 and Sunday 41, then Thursday 52 — six dates,
   * 8 minus 2.
   */
  @Test
  public void aSeriesRepeatingEveryOtherWeekWhoseFirstDateMovesIntoTheWeekBeforeRepeatsFromThatWeek() throws Exception {
    // Every other week on Monday and Thursday: the continuation's first Monday
    // moved to the Sunday before repeats every other week from the Sunday's week
    ZoneId paris = ZoneId.of("Europe/Paris");
    // A Monday strictly after today plus 60.
    LocalDate monday = LocalDate.now(paris).plusDays(60).with(TemporalAdjusters.next(DayOfWeek.MONDAY));

    // Eight dates.
    org.welvelix.agenda.model.Event event = seriesEvent(8, 0);
    // Paris zone.
    event.setTimeZoneId(paris);
    // 9:00 local.
    event.setStart(monday.atTime(9, 0).atZone(paris));
    // One hour long.
    event.setEnd(event.getStart().plusHours(1));
    // Weekly.
    event.getRecurrence().setFrequency(EventRecurrenceFrequency.WEEKLY);
    // Every other week.
    event.getRecurrence().setInterval(2);
    // Monday and Thursday.
    event.getRecurrence().setByDay(new ArrayList<>(List.of("MO", "TH")));
    // Creator testuser1, guest testuser2.
    org.welvelix.agenda.model.Event series = createEvent(event, id(testuser1Identity), testuser2Identity);
    // Monday, Thursday, then index 2 is monday+14.
    ZonedDateTime splitFrom = dates(series, 120).get(2);
    // Sunday before that Monday.
    LocalDate sunday = monday.plusDays(13);
    // 9:00 local.
    ZonedDateTime moved = sunday.atTime(9, 0).atZone(paris);

    // Split at monday+14.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            splitFrom,
                                                            testuser1Identity,
                                                            edits -> {
                                                              // No rule given.
                                                              edits.setRecurrence(null);
                                                              // Start on Sunday.
                                                              edits.setStart(moved);
                                                              // One hour long.
                                                              edits.setEnd(moved.plusHours(1));
                                                            },
                                                            List.of(),
                                                            List.of(),
                                                            false,
                                                            false);

    // Confirms the split date's local day.
    assertEquals(monday.plusDays(14), splitFrom.withZoneSameInstant(paris).toLocalDate());
    // MO replaced by SU.
    assertEquals(List.of("SU", "TH"),
                 agendaEventService.getEventById(continuation.getId()).getRecurrence().getByDay());
    // Local days in Paris.
    assertEquals(List.of(sunday,
                         monday.plusDays(24),
                         monday.plusDays(27),
                         monday.plusDays(38),
                         monday.plusDays(41),
                         monday.plusDays(52)),
                 dates(continuation, 120).stream().map(date -> date.withZoneSameInstant(paris).toLocalDate()).toList());
  }

  /**
   * Weekly on two weekdays. Moving the continuation's first date two days later lands on the other
   * weekday, so the rule keeps that weekday alone, with dates a week apart.
   */
  @Test
  public void aChangeMovingTheFirstDateOntoAnotherWeekdayOfTheSeriesMergesThem() throws Exception {
    // Moving the first date onto the other weekday of the rule leaves that weekday
    // alone
    org.welvelix.agenda.model.Event event = seriesEvent(4, 0);
    // The start weekday.
    DayOfWeek first = event.getStart().getDayOfWeek();
    // Weekly.
    event.getRecurrence().setFrequency(EventRecurrenceFrequency.WEEKLY);
    // The start weekday and two days later.
    event.getRecurrence()
         .setByDay(new ArrayList<>(List.of(first.name().substring(0, 2), first.plus(2).name().substring(0, 2))));
    // Creator testuser1, guest testuser2.
    org.welvelix.agenda.model.Event series = createEvent(event, id(testuser1Identity), testuser2Identity);
    // Index 2: the start weekday of the second week.
    ZonedDateTime splitFrom = dates(series).get(2);
    // Two days later, the other weekday.
    ZonedDateTime moved = splitFrom.plusDays(2);

    // Split at index 2.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            splitFrom,
                                                            testuser1Identity,
                                                            edits -> {
                                                              // No rule given.
                                                              edits.setRecurrence(null);
                                                              // Start on the other weekday.
                                                              edits.setStart(moved);
                                                              // One hour long.
                                                              edits.setEnd(moved.plusHours(1));
                                                            },
                                                            List.of(),
                                                            List.of(),
                                                            false,
                                                            false);

    // Only the other weekday remains.
    assertEquals(List.of(first.plus(2).name().substring(0, 2)),
                 agendaEventService.getEventById(continuation.getId()).getRecurrence().getByDay());
    // Two dates a week apart.
    assertEquals(List.of(moved.toInstant(), moved.plusDays(7).toInstant()),
                 dates(continuation).stream().map(ZonedDateTime::toInstant).toList());
  }

  /**
   * A weekly all-day series in New York or Brisbane, read from Kiritimati (UTC+14). With start,
   * end, rule and zone cleared on the edits, the weekday must stay, the dates must be weeks 2, 3
   * and 4, and the answer kept.
   */
  @Test
  public void anAllDayWeeklySeriesChangedFromTheDrawerKeepsItsWeekdayEastAndWestOfUtc() throws Exception {
    // An all-day weekly series read far east of its zone, with a change giving no
    // dates nor rule, keeps its weekday and its answers
    for (ZoneId zone : List.of(ZoneId.of("America/New_York"), ZoneId.of("Australia/Brisbane"))) {
      // First day in the zone's calendar.
      LocalDate firstDay = LocalDate.now(zone).plusDays(60);
      // Five dates.
      org.welvelix.agenda.model.Event event = seriesEvent(5, 0);
      // All-day.
      event.setAllDay(true);
      // Series zone.
      event.setTimeZoneId(zone);
      // Local midnight.
      event.setStart(firstDay.atStartOfDay(zone));
      // Last second of the day.
      event.setEnd(firstDay.atTime(23, 59, 59).atZone(zone));
      // Weekly.
      event.getRecurrence().setFrequency(EventRecurrenceFrequency.WEEKLY);
      // Start weekday.
      event.getRecurrence().setByDay(new ArrayList<>(List.of(firstDay.getDayOfWeek().name().substring(0, 2))));
      // Creator testuser1, guest testuser2.
      org.welvelix.agenda.model.Event series = createEvent(event, id(testuser1Identity), testuser2Identity);
      // Answer for the whole series.
      answerAll(series.getId(), testuser2Identity, ACCEPTED);
      // Indexes 0 to 4.
      List<ZonedDateTime> dates = dates(series);

      // Split at index 2, read from UTC+14.
      org.welvelix.agenda.model.Event continuation = split(series,
                                                              dates.get(2),
                                                              testuser1Identity,
                                                              edits -> {
                                                                // No start.
                                                                edits.setStart(null);
                                                                // No end.
                                                                edits.setEnd(null);
                                                                // No rule.
                                                                edits.setRecurrence(null);
                                                                // No zone.
                                                                edits.setTimeZoneId(null);
                                                              },
                                                              List.of(),
                                                              List.of(),
                                                              false,
                                                              false,
                                                              ZoneId.of("Pacific/Kiritimati"));

      // Failure label.
      String message = zone.getId();
      // Weekday unchanged.
      assertEquals(message,
                   List.of(firstDay.getDayOfWeek().name().substring(0, 2)),
                   agendaEventService.getEventById(continuation.getId()).getRecurrence().getByDay());
      // Local days of weeks 2 to 4.
      assertEquals(message,
                   List.of(firstDay.plusWeeks(2), firstDay.plusWeeks(3), firstDay.plusWeeks(4)),
                   dates(continuation).stream().map(ZonedDateTime::toLocalDate).toList());
      // Kept.
      assertEquals(message, ACCEPTED, responseAt(continuation.getId(), testuser2Identity, null));
    }
  }

  /**
   * Yearly on March 10 at 10:00 Paris. Moving index 1 to April 12 of that year, with no rule, must
   * store day 12 and month 4, with 2 dates a year apart.
   */
  @Test
  public void aChangeMovingTheFirstDateOfAYearlySeriesIntoAnotherMonthMovesItsDayAndMonth() throws Exception {
    // A yearly continuation whose first date moves to another month repeats on
    // the new day and month
    ZoneId paris = ZoneId.of("Europe/Paris");
    // Next year.
    int year = LocalDate.now(paris).getYear() + 1;

    // Three yearly dates.
    org.welvelix.agenda.model.Event event = seriesEvent(3, 0);
    // Paris zone.
    event.setTimeZoneId(paris);
    // March 10, 10:00 local.
    event.setStart(LocalDate.of(year, 3, 10).atTime(10, 0).atZone(paris));
    // One hour long.
    event.setEnd(event.getStart().plusHours(1));
    // Yearly.
    event.getRecurrence().setFrequency(EventRecurrenceFrequency.YEARLY);
    // The 10th.
    event.getRecurrence().setByMonthDay(new ArrayList<>(List.of("10")));
    // March.
    event.getRecurrence().setByMonth(new ArrayList<>(List.of("3")));
    // Creator testuser1, guest testuser2.
    org.welvelix.agenda.model.Event series = createEvent(event, id(testuser1Identity), testuser2Identity);
    // An 800-day window covers the first three yearly dates.
    ZonedDateTime splitFrom = dates(series, 800).get(1);
    // April 12, one year after the first date.
    ZonedDateTime moved = LocalDate.of(year + 1, 4, 12).atTime(10, 0).atZone(paris);

    // Split at index 1.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            splitFrom,
                                                            testuser1Identity,
                                                            edits -> {
                                                              // No rule given.
                                                              edits.setRecurrence(null);
                                                              // Start on April 12.
                                                              edits.setStart(moved);
                                                              // One hour long.
                                                              edits.setEnd(moved.plusHours(1));
                                                            },
                                                            List.of(),
                                                            List.of(),
                                                            false,
                                                            false);

    // Stored rule of the continuation.
    EventRecurrence rule = agendaEventService.getEventById(continuation.getId()).getRecurrence();
    // New day.
    assertEquals(List.of("12"), rule.getByMonthDay());
    // New month.
    assertEquals(List.of("4"), rule.getByMonth());
    // Three minus one: the moved date and a year later.
    assertEquals(List.of(moved.toInstant(), moved.plusYears(1).toInstant()),
                 dates(continuation, 800).stream().map(ZonedDateTime::toInstant).toList());
  }

  /**
   * Monthly on the 10th and 25th. Index 2 is the 10th of the following month; moving it to the
   * 12th leaves 12 and 25, with 4 dates.
   */
  @Test
  public void aChangeMovingTheFirstDateOfAMonthlySeriesOnSeveralDaysMovesItsDayOnly() throws Exception {
    // On a monthly rule of several days, only the day of the moved date changes
    ZoneId paris = ZoneId.of("Europe/Paris");
    // The 10th of a month more than two months ahead.
    LocalDate firstDay = LocalDate.now(paris).plusDays(60).plusMonths(1).withDayOfMonth(10);

    // Six dates.
    org.welvelix.agenda.model.Event event = seriesEvent(6, 0);
    // Paris zone.
    event.setTimeZoneId(paris);
    // 10:00 local.
    event.setStart(firstDay.atTime(10, 0).atZone(paris));
    // One hour long.
    event.setEnd(event.getStart().plusHours(1));
    // Monthly.
    event.getRecurrence().setFrequency(EventRecurrenceFrequency.MONTHLY);
    // Two days a month.
    event.getRecurrence().setByMonthDay(new ArrayList<>(List.of("10", "25")));
    // Creator testuser1, guest testuser2.
    org.welvelix.agenda.model.Event series = createEvent(event, id(testuser1Identity), testuser2Identity);
    // 10, 25, then index 2 is the 10th of the next month.
    ZonedDateTime splitFrom = dates(series, 120).get(2);
    // The 12th of that same month.
    LocalDate movedDay = firstDay.plusMonths(1).withDayOfMonth(12);
    // 10:00 local.
    ZonedDateTime moved = movedDay.atTime(10, 0).atZone(paris);

    // Split at index 2.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            splitFrom,
                                                            testuser1Identity,
                                                            edits -> {
                                                              // No rule given.
                                                              edits.setRecurrence(null);
                                                              // Start on the 12th.
                                                              edits.setStart(moved);
                                                              // One hour long.
                                                              edits.setEnd(moved.plusHours(1));
                                                            },
                                                            List.of(),
                                                            List.of(),
                                                            false,
                                                            false);

    // 10 replaced by 12.
    assertEquals(List.of("12", "25"),
                 agendaEventService.getEventById(continuation.getId()).getRecurrence().getByMonthDay());
    // Six minus two: the 12th, the 25th, then both a month later.
    assertEquals(List.of(movedDay,
                         movedDay.withDayOfMonth(25),
                         movedDay.plusMonths(1),
                         movedDay.plusMonths(1).withDayOfMonth(25)),
                 dates(continuation, 120).stream().map(date -> date.withZoneSameInstant(paris).toLocalDate()).toList());
  }

  /**
   * Capacity 1: testuser3 waits from index 2, but indexes 2 and 3 each get its own DECLINED. The
   * continuation starting at index 2 with capacity 2 has no date where the waiting row is in
   * force, so nobody is promoted and the customised dates keep DECLINED.
   */
  @Test
  public void aWaitingPlaceOnlyOverDatesWithRowsOfTheirOwnIsLeftWaiting() throws Exception {
    // A waiting answer whose dates all have answers of their own is not promoted
    // by a higher limit on the continuation
    org.welvelix.agenda.model.Event series = series(4, 1, testuser2Identity, testuser3Identity);
    // Takes the seat.
    answerAll(series.getId(), testuser2Identity, ACCEPTED);
    // Indexes 0 to 3.
    List<ZonedDateTime> dates = dates(series);
    // Waiting from the 3rd date on
    answerFrom(series.getId(), dates.get(2), testuser3Identity, ACCEPTED);
    // Waiting from index 2.
    assertEquals(WAITING, responseAt(series.getId(), testuser3Identity, dates.get(2)));
    // The 3rd and 4th dates are customised with testuser3's NO
    for (ZonedDateTime date : dates.subList(2, 4)) {
      // DECLINED on each date's own event.
      agendaEventAttendeeService.sendEventResponse(series.getId(), date, id(testuser3Identity), DECLINED, true);
    }

    // Split at index 2 with capacity 2.
    org.welvelix.agenda.model.Event continuation =
                                                    split(series, dates.get(2), testuser1Identity,
                                                          edits -> edits.setCapacity(2), List.of(), List.of(), false,
                                                          false);

    // The waiting answer stays waiting, and the customised date keeps its NO
    assertEquals(WAITING, responseAt(continuation.getId(), testuser3Identity, null));
    // The child event of index 2, now found under the continuation.
    long movedId = agendaEventService.getExceptionalOccurrenceEvent(continuation.getId(), dates.get(2)).getId();
    // Its own answer is kept.
    assertEquals(DECLINED, responseAt(movedId, testuser3Identity, null));
  }

  /**
   * Creates a weekly series of Monday 17:30 in Paris.
   *
   * @param  byDay the weekdays of the rule
   * @return       the created series
   */
  private org.welvelix.agenda.model.Event weeklySeriesAt1730InParis(List<String> byDay) throws Exception {
    // Paris zone.
    ZoneId paris = ZoneId.of("Europe/Paris");
    // next() excludes the given day, so the result is a Monday strictly after today plus 60.
    LocalDate monday = LocalDate.now(paris).plusDays(60).with(TemporalAdjusters.next(DayOfWeek.MONDAY));

    // Six dates.
    org.welvelix.agenda.model.Event event = seriesEvent(6, 0);
    // Paris zone.
    event.setTimeZoneId(paris);
    // Monday 17:30 local.
    event.setStart(monday.atTime(17, 30).atZone(paris));
    // 30 minutes long.
    event.setEnd(event.getStart().plusMinutes(30));
    // Weekly.
    event.getRecurrence().setFrequency(EventRecurrenceFrequency.WEEKLY);
    // A mutable copy, so the rule does not hold the caller's list.
    event.getRecurrence().setByDay(new ArrayList<>(byDay));

    // Creator testuser1, guest testuser2.
    return createEvent(event, id(testuser1Identity), testuser2Identity);
  }

  /**
   * Expresses the zone, the start and the end of the edits in another zone.
   */
  private static void inZone(org.welvelix.agenda.model.Event edits, ZoneId zone) {
    // Names the new zone.
    edits.setTimeZoneId(zone);
    // Same instant, new offset.
    edits.setStart(edits.getStart().withZoneSameInstant(zone));
    // Same instant, new offset.
    edits.setEnd(edits.getEnd().withZoneSameInstant(zone));
  }

  /**
   * @param  count    the number of dates of the series
   * @param  capacity the capacity, or 0 for infinite
   * @return          an open recurrent event in the space calendar, starting in
   *                  60 days at 9:00 UTC
   */
  private org.welvelix.agenda.model.Event seriesEvent(int count, int capacity) {
    // 9:00 UTC, 60 days ahead, so every date lies in the future.
    ZonedDateTime start = LocalDate.now(ZoneOffset.UTC).plusDays(60).atTime(9, 0).atZone(ZoneOffset.UTC);
    // Base-class builder, one hour long.
    org.welvelix.agenda.model.Event event = newEventInstance(start, start.plusHours(1), false);
    // UTC zone.
    event.setTimeZoneId(ZoneOffset.UTC);
    // Cleared, so only the count bounds the series.
    event.getRecurrence().setUntil(null);
    // Number of dates.
    event.getRecurrence().setCount(count);
    // Space calendar.
    event.setCalendarId(spaceCalendar.getId());
    // Open.
    event.setOpen(true);
    // 0 means no limit.
    event.setCapacity(capacity);
    // Not stored yet; callers pass it to createEvent.
    return event;
  }

  /**
   * A conference link with the script scheme is refused with a message key, and the series keeps
   * all its dates.
   */
  @Test
  public void aSplitNamingAScriptLinkIsRefusedAndKeepsTheSeries() throws Exception {
    // A script link in the split is refused and the series is left as it was
    org.welvelix.agenda.model.Event series = series(4, 0);
    // Indexes 0 to 3.
    List<ZonedDateTime> dates = dates(series);
    // Built by hand instead of through split(), so the EventSplit can carry a conference list.
    org.welvelix.agenda.model.Event edits = agendaEventService.getEventById(series.getId()).clone();
    // Length of the series.
    Duration duration = Duration.between(edits.getStart(), edits.getEnd());
    // Start at index 2.
    edits.setStart(dates.get(2));
    // Same length.
    edits.setEnd(dates.get(2).plus(duration));

    // Second argument: the link list; the remaining arguments mirror those in split(): null, no
    // added attendees, no removed attendees, no read zone.
    EventSplit split = new EventSplit(edits,
                                      List.of(conference("javascript:alert(1)")),
                                      null,
                                      List.of(),
                                      new HashSet<>(),
                                      null);

    // Order of the flags after the split date: sendInvitation, then confirmClose.
    IllegalArgumentException refusal =
                                     assertThrows(IllegalArgumentException.class,
                                                  () -> agendaEventService.splitEvent(series.getId(),
                                                                                      split,
                                                                                      dates.get(2),
                                                                                      false,
                                                                                      false,
                                                                                      id(testuser1Identity)));
    // Message key of the refusal.
    assertEquals("agenda.conferenceUrlNotAllowed", refusal.getMessage());
    // The original still has all four dates.
    assertEquals(dates, dates(agendaEventService.getEventById(series.getId())));
  }

  /**
   * The series has a normal link saved through the service and a script link written straight to
   * storage. A split with no link list copies only the normal link.
   */
  @Test
  public void aSplitWithoutLinksCopiesTheSeriesLinksWithoutAScriptLink() throws Exception {
    // The continuation copies the series' links, but not a script link stored
    // without screening
    org.welvelix.agenda.model.Event series = series(4, 0);
    // Saved through the service, which screens it.
    agendaEventConferenceService.saveEventConferences(series.getId(),
                                                      List.of(conference("https://meet.example.org/team")));
    // The script link is stored directly, without screening
    EventConference legacy = conference("javascript:alert(1)");
    // Ties the link to the series.
    legacy.setEventId(series.getId());
    ((AgendaEventConferenceStorage) container.getComponentInstanceOfType(AgendaEventConferenceStorage.class)).saveEventConference(legacy);

    // Indexes 0 to 3.
    List<ZonedDateTime> dates = dates(series);
    // split() passes null links, so the series' own links are copied.
    org.welvelix.agenda.model.Event continuation = split(series,
                                                            dates.get(2),
                                                            testuser1Identity,
                                                            edits -> {
                                                            },
                                                            List.of(),
                                                            List.of(),
                                                            false,
                                                            false);

    // Only the normal link is copied.
    assertEquals(List.of("https://meet.example.org/team"),
                 agendaEventConferenceService.getEventConferences(continuation.getId())
                                             .stream()
                                             .map(EventConference::getUrl)
                                             .toList());
  }

  private static EventConference conference(String url) {
    // Id and event id 0, type "webrtc"; the last three fields are null.
    return new EventConference(0, 0, "webrtc", url, null, null, null);
  }

  /**
   * Creates a series of testuser1.
   *
   * @param  count    the number of dates
   * @param  capacity the capacity, or 0 for infinite
   * @param  guests   the attendees of the series
   * @return          the recurrent parent event
   */
  private org.welvelix.agenda.model.Event series(int count, int capacity, Identity... guests) throws Exception {
    // testuser1 is always the creator.
    return createEvent(seriesEvent(count, capacity), id(testuser1Identity), guests);
  }

  /**
   * @param  series the series
   * @return        the dates of the series over its first 60 days
   */
  private List<ZonedDateTime> dates(org.welvelix.agenda.model.Event series) {
    // 60-day window.
    return dates(series, 60);
  }

  /**
   * @param  series the series
   * @param  days   the width of the window to sample, in days
   * @return        the dates of the series over the requested window
   */
  private List<ZonedDateTime> dates(org.welvelix.agenda.model.Event series, int days) {
    // Re-reads the stored event, so the dates reflect any shortening.
    org.welvelix.agenda.model.Event stored = agendaEventService.getEventById(series.getId());
    // Start of the stored event.
    ZonedDateTime start = stored.getStart();
    // From one day before the start to days after it, in the event's zone.
    return agendaEventService.getEventOccurrencesInPeriod(stored,
                                                          start.minusDays(1),
                                                          start.plusDays(days),
                                                          stored.getTimeZoneId(),
                                                          0)
                             .stream()
                             .map(occurrence -> occurrence.getOccurrence().getId())
                             .toList();
  }

  private org.welvelix.agenda.model.Event split(org.welvelix.agenda.model.Event series,
                                                   ZonedDateTime splitFrom) throws Exception {
    // testuser1, no edits, nobody added or removed, no confirmation, no invitations, no read zone.
    return split(series, splitFrom, testuser1Identity, edits -> {
    }, List.of(), List.of(), false, false);
  }

  /**
   * Splits the series at the given date.
   *
   * @param  series           the series
   * @param  splitFrom        the date of the first occurrence of the continuation
   * @param  user             the requesting user
   * @param  edit             what changes on the continuation, beside the dates
   * @param  addedAttendees   the attendees added
   * @param  removedAttendees the attendees removed
   * @param  confirmClose     whether closing the event while people wait is
   *                          confirmed
   * @param  sendInvitation   whether to send invitations
   * @return                  the continuation
   */
  private org.welvelix.agenda.model.Event split(org.welvelix.agenda.model.Event series,
                                                   ZonedDateTime splitFrom,
                                                   Identity user,
                                                   Consumer<org.welvelix.agenda.model.Event> edit,
                                                   List<Identity> addedAttendees,
                                                   List<Identity> removedAttendees,
                                                   boolean confirmClose,
                                                   boolean sendInvitation) throws Exception {
    // No read zone.
    return split(series, splitFrom, user, edit, addedAttendees, removedAttendees, confirmClose, sendInvitation, null);
  }

  /**
   * Splits the series at the given date, with the zone the requester read the
   * series in.
   *
   * @param  series           the series
   * @param  splitFrom        the date of the first occurrence of the continuation
   * @param  user             the requesting user
   * @param  edit             what changes on the continuation, beside the dates
   * @param  addedAttendees   the attendees added
   * @param  removedAttendees the attendees removed
   * @param  confirmClose     whether closing the event while people wait is
   *                          confirmed
   * @param  sendInvitation   whether to send invitations
   * @param  zone             the zone the series was read in, or null
   * @return                  the continuation
   */
  private org.welvelix.agenda.model.Event split(org.welvelix.agenda.model.Event series,
                                                   ZonedDateTime splitFrom,
                                                   Identity user,
                                                   Consumer<org.welvelix.agenda.model.Event> edit,
                                                   List<Identity> addedAttendees,
                                                   List<Identity> removedAttendees,
                                                   boolean confirmClose,
                                                   boolean sendInvitation,
                                                   java.time.ZoneId zone) throws Exception {
    // Clones the stored series, so the edits start from the values in storage.
    org.welvelix.agenda.model.Event edits = agendaEventService.getEventById(series.getId()).clone();
    // Keeps the series' length.
    Duration duration = Duration.between(edits.getStart(), edits.getEnd());
    // Start at the split date.
    edits.setStart(splitFrom);
    // For a series 9:00–10:00, split at a date gives 9:00–10:00 on that day.
    edits.setEnd(splitFrom.plus(duration));
    // The edit runs last, so it can override start and end, or clear them.
    edit.accept(edits);

    // No links and a null third value; added attendees as ids; removed attendees as a set.
    // sendInvitation is passed before confirmClose, the reverse of this helper's order.
    return agendaEventService.splitEvent(series.getId(),
                                         new EventSplit(edits,
                                                        null,
                                                        null,
                                                        addedAttendees.stream().map(AgendaEventSplitTest::id).toList(),
                                                        new HashSet<>(removedAttendees.stream().map(AgendaEventSplitTest::id)
                                                                                      .toList()),
                                                        zone),
                                         splitFrom,
                                         sendInvitation,
                                         confirmClose,
                                         id(user));
  }

  private void answerAll(long seriesId, Identity identity, EventAttendeeResponse response) throws Exception {
    // Response for the whole series.
    agendaEventAttendeeService.sendEventResponse(seriesId, id(identity), response);
  }

  private void answerFrom(long seriesId, ZonedDateTime fromOccurrenceId, Identity identity, EventAttendeeResponse r)
                                                                                                                    throws Exception {
    // Response from that date on.
    agendaEventAttendeeService.sendUpcomingEventResponse(seriesId, fromOccurrenceId, id(identity), r);
  }

  /**
   * Opens one date of the series on its own: an open child event of the series
   * at that date.
   *
   * @param  series       the series
   * @param  occurrenceId the date to open
   * @return              the id of the event created for that date
   */
  private long openOnItsOwn(org.welvelix.agenda.model.Event series,
                            ZonedDateTime occurrenceId) throws Exception {
    // Clones the stored series.
    org.welvelix.agenda.model.Event date = agendaEventService.getEventById(series.getId()).clone();
    // Id 0, so createEvent makes a new event.
    date.setId(0);
    // Child of the series.
    date.setParentId(series.getId());
    // No recurrence: a single date.
    date.setRecurrence(null);
    // The date it replaces.
    date.setOccurrence(new org.welvelix.agenda.model.EventOccurrence(occurrenceId));
    // Open on its own.
    date.setOpen(true);
    // No attendees, links or reminders; testuser1 creates it.
    return agendaEventService.createEvent(date, Collections.emptyList(), Collections.emptyList(),
                                          Collections.emptyList(), null, null, false,
                                          id(testuser1Identity)).getId();
  }

  private List<EventAttendee> rows(long eventId, Identity identity) {
    // Every row of that identity, one per answer span.
    return agendaEventAttendeeService.getEventAttendees(eventId).getEventAttendees(id(identity));
  }

  /**
   * @return the identity of the root user
   */
  private Identity rootIdentity() {
    // Root's identity.
    return identityManager.getOrCreateIdentity("organization", "root");
  }

  /**
   * @param  eventId      the event
   * @param  identity     the attendee
   * @param  occurrenceId the date, or null
   * @return              the attendee's answer at that date, or null when it has none
   */
  private EventAttendeeResponse responseAt(long eventId, Identity identity, ZonedDateTime occurrenceId) {
    // A null occurrence asks for the row covering the event as a whole.
    EventAttendee row = agendaEventAttendeeService.getEventAttendees(eventId)
                                                  .getEventAttendee(id(identity), occurrenceId);
    // Null when there is no row.
    return row == null ? null : row.getResponse();
  }

  /**
   * The UNTIL value of a rule ending on the given day: the last second of that
   * day in the zone, written in UTC.
   *
   * @param  lastDay the last day of the series, in its zone
   * @param  zone    the zone the series was written in
   * @return         the UNTIL value
   */
  private static String untilOf(LocalDate lastDay, ZoneId zone) {
    // Brisbane (UTC+10): that day at 13:59:59Z; New York (UTC-5): the next day at 04:59:59Z.
    return lastDay.atStartOfDay(zone).plusDays(1).minusSeconds(1).withZoneSameInstant(ZoneOffset.UTC)
                  .format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"));
  }

  /**
   * An action that may throw.
   */
  @FunctionalInterface
  private interface Action {
    /**
     * Throws Exception, so lambdas that call split fit, unlike Runnable.
     */
    void run() throws Exception;
  }

  /**
   * Asserts that no recorded statement wrote to the database.
   *
   * @param context    what is tested, used in the failure message
   * @param statements the statements recorded during the action
   */
  private static void assertNoWrite(String context, List<RecordingStatementInspector.RecordedStatement> statements) {
    // Trimmed and lower-cased. A locking read begins with select and is not counted as a write.
    List<String> writes = statements.stream()
                                    .map(statement -> statement.sql().trim().toLowerCase())
                                    .filter(sql -> sql.startsWith("insert") || sql.startsWith("update")
                                        || sql.startsWith("delete"))
                                    .toList();
    // The failure message lists the writes.
    assertTrue(context + ", written before the refusal: " + writes, writes.isEmpty());
  }

  /**
   * Records the statements run while the action runs. The recording is stopped
   * in all cases.
   *
   * @param  action the action to run
   * @return        the recorded statements
   */
  private List<RecordingStatementInspector.RecordedStatement> record(Action action) throws
                                                                                    Exception {
    // Starts recording.
    RecordingStatementInspector.start();
    try {
      // A failing action skips the return, and the finally still stops recording.
      action.run();
      // Stops and returns the statements.
      return RecordingStatementInspector.stop();
    } finally {
      // Stops recording on both paths.
      RecordingStatementInspector.stop();
    }
  }

  private static long id(Identity identity) {
    // Identity ids are numeric strings; a non-numeric id throws NumberFormatException.
    return Long.parseLong(identity.getId());
  }

}
