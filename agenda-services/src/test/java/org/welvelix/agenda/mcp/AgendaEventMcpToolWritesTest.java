/*
 * Checks the agenda tool's write operations and availability reads against the agenda services of
 * the base test's container. setUpTool builds a fresh AgendaEventMcpTool before each test and sets
 * the UTC hour that all test times are offsets of. Each test creates events through the tool or
 * the base class helpers, then reads them back through the tool. actAs swaps the thread's current
 * ConversationState, and permission checks follow that state. Times cross the tool as RFC 3339
 * strings built by date().
 */
package org.welvelix.agenda.mcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import io.meeds.portal.permlink.service.PermanentLinkService;
import io.meeds.social.translation.service.TranslationService;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.mcp.model.AgendaDateOptionModel;
import org.welvelix.agenda.mcp.model.AgendaEventChangeModel;
import org.welvelix.agenda.mcp.model.AgendaEventModel;
import org.welvelix.agenda.mcp.model.AgendaTimeSlotModel;
import org.welvelix.agenda.mcp.model.AgendaUserAvailabilityModel;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.service.AgendaAvailabilityService;
import org.welvelix.agenda.service.AgendaScheduleConflictService;
import org.welvelix.agenda.service.BaseAgendaEventTest;
import org.welvelix.agenda.util.AgendaDateUtils;
import org.welvelix.portal.config.UserACL;
import org.welvelix.portal.config.UserPortalConfigService;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;

/**
 * The MCP tools that write, and those that read availability, on the deployed agenda services as
 * the add-on's configuration creates them.
 */
public class AgendaEventMcpToolWritesTest extends BaseAgendaEventTest {

  /**
   * Rebuilt before each test, so no test sees another test's tool.
   */
  private AgendaEventMcpTool tool;

  /** A whole hour two days ahead, in UTC. */
  private ZonedDateTime      start;

  @Before
  public void setUpTool() {
    // Every test starts as testuser1, whom the helpers below also pass as the creator of the
    // events they make.
    actAs(testuser1Identity);
    // The availability and conflict services are the container's instances. Profile properties,
    // permanent links and translation are Mockito mocks with default answers.
    // UserPortalConfigService and UserACL come from their no-argument constructors.
    tool = new AgendaEventMcpTool(agendaCalendarService,
                                  agendaEventService,
                                  container.getComponentInstanceOfType(AgendaAvailabilityService.class),
                                  container.getComponentInstanceOfType(AgendaScheduleConflictService.class),
                                  agendaEventConferenceService,
                                  agendaEventAttendeeService,
                                  agendaEventDatePollService,
                                  agendaEventReminderService,
                                  agendaRemoteEventService,
                                  agendaUserSettingsService,
                                  new UserPortalConfigService(),
                                  mock(ProfilePropertyService.class),
                                  mock(PermanentLinkService.class),
                                  mock(TranslationService.class),
                                  identityManager,
                                  spaceService,
                                  new UserACL());
    // For example, 10:37+02:00 becomes 08:37Z, then 08:00Z, then the same hour two days later.
    // Whole hours keep the expected suggestion starts below at hour offsets of start.
    start = getDate().withZoneSameInstant(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS).plusDays(2);
  }

  @After
  public void tearDownTool() {
    // Clears the thread's identity so the next test does not run as whoever acted last.
    ConversationState.setCurrent(null);
  }

  @Test
  public void anEventCreatedInASpaceIsListedInItsAgendaAndFoundBySearch() throws Exception {
    Long spaceId = Long.valueOf(space.getId());
    // The event is one hour long, and an overlap does not block saving it.
    AgendaEventModel created = create("Quarterly review", start, start.plusHours(1), false, spaceId).getEvent();

    assertEquals(spaceId, created.getSpaceId());
    // The URL is built from the new event's id.
    assertEquals("/portal/dw/agenda?eventId=" + created.getId(), created.getUrl());
    // The window runs from an hour before to two hours after start, so it holds the event. Only
    // the matching space id returns it.
    assertEquals(List.of(created.getId()), ids(tool.getAgendaEvents(date(start.minusHours(1)), date(start.plusHours(2)), null, spaceId)
                                                   .getEvents()));
    // Any other space id, here the next number, lists nothing in the same window.
    assertEquals(List.of(), tool.getAgendaEvents(date(start.minusHours(1)), date(start.plusHours(2)), null, spaceId + 1).getEvents());
    // Upper case still finds "Quarterly review", so the search ignores case.
    assertEquals(List.of(created.getId()), ids(tool.searchAgendaEvents("QUARTERLY", null, null, null).getEvents()));
    assertEquals(List.of(), tool.searchAgendaEvents("weekly", null, null, null).getEvents());
  }

  @Test
  public void aCreateThatMustNotOverlapSavesNothingAndReportsTheBusyTime() throws Exception {
    create("First", start, start.plusHours(1), false, null);

    // This event overlaps the first by 30 minutes, from start+30m to start+60m.
    AgendaEventChangeModel refused = create("Second", start.plusMinutes(30), start.plusMinutes(90), true, null);

    // With failOnConflict true, the change carries no event and reports testuser1's busy hour
    // instead.
    assertNull(refused.getEvent());
    assertEquals(1, refused.getConflicts().size());
    assertEquals(testuser1Identity.getRemoteId(), refused.getConflicts().get(0).getUser().getUsername());
    assertEquals(List.of(new AgendaTimeSlotModel(date(start), date(start.plusHours(1)))),
                 refused.getConflicts().get(0).getBusyTimes());
    // The window still holds one event, so the refused create stored nothing.
    assertEquals(1, tool.getAgendaEvents(date(start.minusHours(1)), date(start.plusHours(2)), null, null).getEvents().size());
    // Without the flag, the overlap is reported and the event saved.
    AgendaEventChangeModel saved = create("Second", start.plusMinutes(30), start.plusMinutes(90), false, null);
    assertEquals(1, saved.getConflicts().size());
    // A positive id shows the event was stored even though the conflict is reported.
    assertTrue(saved.getEvent().getId() > 0);
  }

  @Test
  public void theAvailabilityAndTheSuggestionsLeaveOutOnlyTheAcceptedTimes() throws Exception {
    // The accepted event covers start to start+1h.
    long accepted = singleEventWith(start, testuser2Identity);
    agendaEventAttendeeService.sendEventResponse(accepted, id(testuser2Identity), EventAttendeeResponse.ACCEPTED);
    // The declined event covers start+2h to start+3h.
    long declined = singleEventWith(start.plusHours(2), testuser2Identity);
    agendaEventAttendeeService.sendEventResponse(declined, id(testuser2Identity), EventAttendeeResponse.DECLINED);

    // The results are read by index in the order the usernames were passed, so the test relies on
    // that order.
    List<AgendaUserAvailabilityModel> availability = tool.getAvailability(List.of("testuser2", "testuser3"),
                                                                          date(start.minusHours(1)),
                                                                          date(start.plusHours(4)),
                                                                          null);
    assertFalse(availability.get(0).isAvailable());
    // Only the accepted hour is busy. The declined hour is not listed.
    assertEquals(List.of(new AgendaTimeSlotModel(date(start), date(start.plusHours(1)))), availability.get(0).getBusyTimes());
    // testuser3 has no events in the window.
    assertTrue(availability.get(1).isAvailable());
    // testuser4 is no member of the space, so a space-bound check leaves them out.
    assertEquals(List.of("testuser2"),
                 tool.getAvailability(List.of("testuser2", "testuser4"), date(start), date(start.plusHours(1)), Long.valueOf(space.getId()))
                     .stream()
                     .map(user -> user.getUser().getUsername())
                     .toList());

    // The window from start-1h to start+3h holds four whole hours. The accepted hour at start is
    // dropped, which leaves start-1h, start+1h and start+2h. The last of these is the declined
    // event's hour.
    List<AgendaTimeSlotModel> slots = tool.suggestMeetingTime(List.of("testuser2"),
                                                              60,
                                                              date(start.minusHours(1)),
                                                              date(start.plusHours(3)),
                                                              null,
                                                              null);
    assertEquals(List.of(date(start.minusHours(1)), date(start.plusHours(1)), date(start.plusHours(2))),
                 slots.stream().map(AgendaTimeSlotModel::getStart).toList());
  }

  @Test
  public void theScheduleConflictsAreTheUsersOwnOverlappingEvents() throws Exception {
    long first = create("First", start, start.plusHours(1), false, null).getEvent().getId();
    long second = create("Second", start.plusMinutes(30), start.plusMinutes(90), false, null).getEvent().getId();
    // "Later" starts two hours after "Second" ends, so it overlaps nothing.
    create("Later", start.plusHours(3), start.plusHours(4), false, null);

    // The result lists the ids in start order, and the non-overlapping event is absent.
    assertEquals(List.of(first, second),
                 ids(tool.getScheduleConflicts(date(start.minusHours(1)), date(start.plusHours(5)))));
  }

  @Test
  public void aDatePollIsVotedOnAndConfirmedOnTheChosenDate() throws Exception {
    // This is the second option, one day after start, and the one voted for and confirmed.
    AgendaTimeSlotModel chosen = new AgendaTimeSlotModel(date(start.plusDays(1)), date(start.plusDays(1).plusHours(1)));
    AgendaEventModel poll = tool.createDatePoll("Kick-off",
                                                List.of(new AgendaTimeSlotModel(date(start), date(start.plusHours(1))), chosen),
                                                null,
                                                null);
    assertTrue(poll.isDatePoll());
    // Invited while testuser1 is acting, so that testuser2 may vote.
    tool.inviteUsersToAgendaEvent(poll.getId(), List.of("testuser2"));

    actAs(testuser2Identity);
    // testuser2 votes only for option index 1 of the results.
    List<AgendaDateOptionModel> votes = tool.voteDatePoll(poll.getId(), List.of(tool.getDatePollResults(poll.getId(), false)
                                                                                    .get(1)
                                                                                    .getId()));
    // The result covers every option, including those with no vote.
    assertEquals(List.of(), votes.get(0).getVoters());
    assertEquals("testuser2", votes.get(1).getVoters().get(0).getUsername());
    // An invitee may vote but not confirm.
    assertThrows(IllegalAccessException.class, () -> tool.confirmDatePoll(votes.get(1).getId()));

    actAs(testuser1Identity);
    AgendaEventModel confirmed = tool.confirmDatePoll(votes.get(1).getId()).getEvent();
    assertEquals(EventStatus.CONFIRMED, confirmed.getStatus());
    // Compared as instants, because the confirmed start string may carry a different offset from
    // the one given.
    assertEquals(ZonedDateTime.parse(chosen.getStart()).toInstant(), ZonedDateTime.parse(confirmed.getStart()).toInstant());
    // Once confirmed, the poll takes no further votes, not even an empty list.
    assertThrows(IllegalStateException.class, () -> tool.voteDatePoll(poll.getId(), List.of()));
  }

  @Test
  public void aCancelledDateOfASeriesLeavesItsOtherDatesAndADeletedSeriesTakesThemAlong() throws Exception {
    // The instance keeps the recurrence that newEventInstance gives it, so this is a series.
    long seriesId = createEvent(newEventInstance(start, start.plusHours(1), false), id(testuser1Identity)).getId();
    // The date one day after start is used as a date of the series.
    String secondDate = date(start.plusDays(1));

    // Cancelling one date makes a separate event whose parent is the series. The series itself
    // stays confirmed.
    AgendaEventModel cancelled = tool.cancelAgendaEvent(seriesId, secondDate);

    assertEquals(EventStatus.CANCELLED, cancelled.getStatus());
    assertEquals(seriesId, cancelled.getParentEventId());
    assertEquals(EventStatus.CONFIRMED, agendaEventService.getEventById(seriesId).getStatus());
    actAs(testuser2Identity);
    // testuser2 is not allowed to delete testuser1's series.
    assertThrows(IllegalAccessException.class, () -> tool.deleteAgendaEvent(seriesId));
    actAs(testuser1Identity);
    tool.deleteAgendaEvent(seriesId);
    assertNull(agendaEventService.getEventById(seriesId));
    // The cancelled date is removed along with the series.
    assertNull(agendaEventService.getEventById(cancelled.getId()));
  }

  @Test
  public void onlyWhoMayChangeAnEventInvitesUsersAndSpacesToIt() throws Exception {
    // Created with no attendees.
    long eventId = singleEventWith(start);

    actAs(testuser2Identity);
    // testuser2 has no right to change the event, so it cannot invite anyone, not even itself.
    assertThrows(IllegalAccessException.class, () -> tool.inviteUsersToAgendaEvent(eventId, List.of("testuser2")));
    actAs(testuser1Identity);
    tool.inviteUsersToAgendaEvent(eventId, List.of("testuser3"));
    AgendaEventModel invited = tool.inviteSpaceToAgendaEvent(eventId, Long.parseLong(space.getId()));

    // Attendees are listed in invitation order, and the space appears under its pretty name.
    assertEquals(List.of("testuser3", space.getPrettyName()),
                 invited.getAttendees().stream().map(attendee -> attendee.getUser().getUsername()).toList());
    assertEquals(EventAttendeeResponse.NEEDS_ACTION, invited.getAttendees().get(0).getResponse());
    assertTrue(invited.getAttendees().get(1).getUser().isSpace());
  }

  @Test
  public void theRemindersReplaceTheUsersOwnAndAScriptConferenceLinkIsRefused() throws Exception {
    long eventId = singleEventWith(start);

    // The call returns the reminder values it stored.
    assertEquals(List.of(5, 120), tool.setEventReminders(eventId, List.of(5, 120)));
    // Two reminders are stored for testuser1.
    assertEquals(2, agendaEventReminderService.getEventReminders(eventId, id(testuser1Identity)).size());

    // The check catches the scheme despite the leading space and the mixed case.
    assertThrows(IllegalArgumentException.class, () -> tool.setEventConference(eventId, " JavaScript:alert(1)", "web"));
    // An https link is accepted without a type.
    assertEquals("https://meet.example.com/room", tool.setEventConference(eventId, "https://meet.example.com/room", null).getUrl());
  }

  private AgendaEventChangeModel create(String summary,
                                        ZonedDateTime from,
                                        ZonedDateTime to,
                                        boolean failOnConflict,
                                        Long spaceId) throws Exception {
    // Passes null for every argument this test does not set.
    return tool.createAgendaEvent(summary, null, null, date(from), date(to), null, null, null, null, failOnConflict, spaceId);
  }

  /**
   * @return a single event of an hour of testuser1's calendar, created by testuser1
   */
  private long singleEventWith(ZonedDateTime from, org.welvelix.social.core.identity.model.Identity... attendees) throws Exception {
    Event event = newEventInstance(from, from.plusHours(1), false);
    // Clearing the recurrence makes the event single. The series test uses the instance unchanged.
    event.setRecurrence(null);
    return createEvent(event, id(testuser1Identity), attendees).getId();
  }

  private void actAs(org.welvelix.social.core.identity.model.Identity identity) {
    // The security identity carries only the remote id. Which user the tool acts as follows this
    // state.
    ConversationState.setCurrent(new ConversationState(new Identity(identity.getRemoteId())));
  }

  private static long id(org.welvelix.social.core.identity.model.Identity identity) {
    // A social identity's id is a numeric string.
    return Long.parseLong(identity.getId());
  }

  private static List<Long> ids(List<AgendaEventModel> events) {
    // Keeps the tool's order, so the assertions check order as well as content.
    return events.stream().map(AgendaEventModel::getId).toList();
  }

  private static String date(ZonedDateTime date) {
    // This is the string form in which the tool takes and returns times.
    return AgendaDateUtils.toRFC3339Date(date);
  }
}
