/*
 * Checks who an invitation reaches: a space attendee's member may read, answer and vote, while
 * testuser4, a non-member, is refused. Before each test, a handler on the shared "org.welvelix"
 * logger collects records. failures() then keeps those at WARNING or above, and most tests expect
 * it to be empty. JUnit builds a new instance for each test, so the list starts empty each time.
 */
package org.welvelix.agenda.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventDateOption;
import org.welvelix.commons.api.notification.service.WebNotificationService;
import org.welvelix.social.core.identity.model.Identity;

/**
 * Who an invitation reaches: the members of an invited space read, answer and vote as invited users do,
 * and the invitations of an event saved without attendees or of a date poll fail no notification.
 */
public class AgendaEventInvitationTest extends BaseAgendaEventTest {

  /**
   * The logger of the add-on's and the platform's classes, where a failed listener or notification
   * leaves a warning.
   */
  private final Logger          logger     = Logger.getLogger("org.welvelix");

  /**
   * Every record the handler receives, in arrival order.
   */
  private final List<LogRecord> log        = new CopyOnWriteArrayList<>();

  /**
   * The handler only appends to the list, so flushing and closing have nothing to do.
   */
  private final Handler         logHandler = new Handler() {
    @Override
    public void publish(LogRecord logRecord) {
      log.add(logRecord);
    }

    @Override
    public void flush() {
      // kept in memory
    }

    @Override
    public void close() {
      // kept in memory
    }
  };

  /**
   * Unlike the tool test, start stays in getDate()'s zone and lies three days ahead.
   */
  private ZonedDateTime         start;

  @Before
  public void readTheLog() {
    // Attached before each test and removed after it.
    logger.addHandler(logHandler);
    start = getDate().truncatedTo(ChronoUnit.HOURS).plusDays(3);
  }

  @After
  public void stopReadingTheLog() {
    // Removing the handler stops handlers piling up on the shared logger across tests.
    logger.removeHandler(logHandler);
  }

  @Test
  public void aMemberOfASpaceInvitedToASeriesAnswersADateAndANonMemberIsRefused() throws Exception {
    // The only attendee is the space identity.
    Event series = createEvent(newEventInstance(start, start.plusHours(1), false), id(testuser1Identity), spaceIdentity);
    // Takes at most two dates in the first three days. Index 1 is the second date, identified by
    // its start.
    ZonedDateTime secondDate = agendaEventService.getEventOccurrencesInPeriod(series, start, start.plusDays(3), start.getZone(), 2)
                                                 .get(1)
                                                 .getOccurrence()
                                                 .getId();

    // testuser2 answers only through its space membership.
    agendaEventAttendeeService.sendEventResponse(series.getId(), secondDate, id(testuser2Identity), EventAttendeeResponse.ACCEPTED, true);

    assertEquals(EventAttendeeResponse.ACCEPTED,
                 agendaEventAttendeeService.getEventResponse(series.getId(), secondDate, id(testuser2Identity)));
    assertEquals(List.of(), failures());
    // testuser4 is not a member of the space.
    assertThrows(IllegalAccessException.class,
                 () -> agendaEventAttendeeService.sendEventResponse(series.getId(),
                                                                    secondDate,
                                                                    id(testuser4Identity),
                                                                    EventAttendeeResponse.ACCEPTED,
                                                                    false));
  }

  @Test
  public void aMemberOfAnInvitedSpaceReadsAnEventOfAPersonalCalendarBeforeAnsweringAndANonMemberIsRefused() throws Exception {
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setRecurrence(null);
    long eventId = createEvent(event, id(testuser1Identity), spaceIdentity).getId();

    // Reading with a user id checks that user's access. The space membership is enough.
    assertEquals(eventId, agendaEventService.getEventById(eventId, start.getZone(), id(testuser2Identity)).getId());
    assertThrows(IllegalAccessException.class, () -> agendaEventService.getEventById(eventId, start.getZone(), id(testuser4Identity)));
  }

  @Test
  public void aMemberOfASpaceInvitedToADatePollVotesAndANonMemberIsRefused() throws Exception {
    long pollId = datePoll(spaceIdentity).getId();
    long optionId = agendaEventDatePollService.getEventDateOptions(pollId, start.getZone()).get(1).getId();

    // The voter reaches the poll only through the invited space.
    agendaEventDatePollService.voteDateOptions(pollId, List.of(optionId), id(testuser2Identity));

    // Voters are stored as identity ids.
    assertEquals(List.of(id(testuser2Identity)), agendaEventDatePollService.getEventDateOption(optionId, start.getZone()).getVoters());
    assertThrows(IllegalAccessException.class,
                 () -> agendaEventDatePollService.voteDateOptions(pollId, List.of(optionId), id(testuser4Identity)));
  }

  @Test
  public void anEventSavedWithoutAnAttendeeListInvitesNobody() throws Exception {
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setRecurrence(null);

    // The attendee list is null, and no warning is expected.
    agendaEventService.createEvent(event, null, null, null, null, null, true, id(testuser1Identity));

    assertEquals(List.of(), failures());
  }

  @Test
  public void theInviteesOfADatePollAreToldWithoutItsDates() throws Exception {
    WebNotificationService webNotificationService = container.getComponentInstanceOfType(WebNotificationService.class);
    // The badge count before the poll, so the check below counts only this notification.
    int told = webNotificationService.getNumberOnBadge(testuser2Identity.getRemoteId());

    datePoll(testuser2Identity);

    assertEquals(told + 1, webNotificationService.getNumberOnBadge(testuser2Identity.getRemoteId()));
    // The mail to testuser2 is found by the start of its log message.
    assertTrue(log.stream().anyMatch(logRecord -> logRecord.getMessage().startsWith("MAIL_CHANNEL message to testuser2")));
    assertEquals(List.of(), failures());
  }

  /**
   * @return a date poll of testuser1 of two dates, with no date yet, inviting the attendee
   */
  private Event datePoll(Identity attendee) throws Exception {
    Event poll = newEventInstance(start, start.plusHours(1), false);
    poll.setRecurrence(null);
    // A poll has no start or end of its own.
    poll.setStart(null);
    poll.setEnd(null);
    // Two one-hour options, at start and one day later.
    List<EventDateOption> dateOptions = List.of(new EventDateOption(0, 0, start, start.plusHours(1), false, false, null),
                                                new EventDateOption(0, 0, start.plusDays(1), start.plusDays(1).plusHours(1), false, false, null));
    // The attendee's id is 0 and its response is NEEDS_ACTION.
    return agendaEventService.createEvent(poll,
                                          List.of(new EventAttendee(0, id(attendee), EventAttendeeResponse.NEEDS_ACTION)),
                                          null,
                                          null,
                                          dateOptions,
                                          null,
                                          true,
                                          id(testuser1Identity));
  }

  private List<String> failures() {
    // Compares numeric levels, so SEVERE counts too.
    return log.stream().filter(logRecord -> logRecord.getLevel().intValue() >= Level.WARNING.intValue()).map(LogRecord::getMessage).toList();
  }

  private static long id(Identity identity) {
    // A social identity's id is a numeric string.
    return Long.parseLong(identity.getId());
  }
}
