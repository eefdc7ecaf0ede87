/*
 * Exercises the agenda MCP tool against the real agenda services of the test container, with the
 * current user set through ConversationState. Only permissions, availability, schedule conflicts,
 * the default site, profiles, links and translation are mocked. Each test builds events with the
 * base test helpers, then changes or answers them through the services. It then reads them back
 * through the tool and checks what the tool reports for the acting user. The acting user decides
 * which answer, waiting list place and attendee entry the tool returns, so actAs must run before
 * those reads.
 */
package org.welvelix.agenda.mcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.meeds.portal.permlink.service.PermanentLinkService;
import io.meeds.social.translation.service.TranslationService;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.mcp.model.AgendaEventAttendeeModel;
import org.welvelix.agenda.mcp.model.AgendaEventModel;
import org.welvelix.agenda.model.AvailabilityConflicts;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventConference;
import org.welvelix.agenda.model.RemoteEvent;
import org.welvelix.agenda.service.AgendaAvailabilityService;
import org.welvelix.agenda.service.AgendaScheduleConflictService;
import org.welvelix.agenda.service.BaseAgendaEventTest;
import org.welvelix.agenda.storage.AgendaEventConferenceStorage;
import org.welvelix.agenda.util.AgendaDateUtils;
import org.welvelix.portal.config.UserACL;
import org.welvelix.portal.config.UserPortalConfigService;
import org.welvelix.portal.config.model.PortalConfig;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The MCP tools on the deployed agenda services: a recurrence change keeps the participants, their
 * answers, the conferences, the reminders and the remote link, a series and its dates give each
 * attendee once with the answer valid at that date, limited events show the waiting list, and script
 * links are not returned.
 */
public class AgendaEventMcpToolServicesTest extends BaseAgendaEventTest {

  /**
   * Rebuilt before each test so it holds the mocks of that test's setup.
   */
  private AgendaEventMcpTool tool;

  @Before
  public void setUpTool() {
    // The tool starts out acting as testuser1, the organiser in most tests; actAs switches to
    // another user later.
    ConversationState.setCurrent(new ConversationState(new Identity(testuser1Identity.getRemoteId())));
    UserACL userAcl = mock(UserACL.class);
    // Every edit and access check passes, so these tests reach stored data without depending on
    // space or calendar rights.
    when(userAcl.hasEditPermission(any(), any(), any(Identity.class))).thenReturn(true);
    when(userAcl.hasAccessPermission(any(), any(), any(Identity.class))).thenReturn(true);
    AgendaAvailabilityService availabilityService = mock(AgendaAvailabilityService.class);
    // The availability service always reports empty conflict lists, whatever period and user it is
    // asked about.
    when(availabilityService.getConflicts(any(), any(), any(), anyLong())).thenReturn(new AvailabilityConflicts(Collections.emptyList(),
                                                                                                               Collections.emptyList()));
    // The default site lookup answers any argument with a mocked site that has a fixed name.
    UserPortalConfigService portalConfigService = mock(UserPortalConfigService.class);
    PortalConfig defaultSite = mock(PortalConfig.class);
    when(defaultSite.getName()).thenReturn("dw");
    when(portalConfigService.getDefaultSite(any())).thenReturn(defaultSite);

    // Real services from the base test are combined with mocks, so what the tool gets from the
    // mocked services is not checked here.
    tool = new AgendaEventMcpTool(agendaCalendarService,
                                  agendaEventService,
                                  availabilityService,
                                  mock(AgendaScheduleConflictService.class),
                                  agendaEventConferenceService,
                                  agendaEventAttendeeService,
                                  agendaEventDatePollService,
                                  agendaEventReminderService,
                                  agendaRemoteEventService,
                                  agendaUserSettingsService,
                                  portalConfigService,
                                  mock(ProfilePropertyService.class),
                                  mock(PermanentLinkService.class),
                                  mock(TranslationService.class),
                                  identityManager,
                                  spaceService,
                                  userAcl);
  }

  /**
   * Replaces the current ConversationState with one for the given social identity's remote id, so
   * the tool calls that follow answer for that user.
   */
  private void actAs(org.welvelix.social.core.identity.model.Identity identity) {
    ConversationState.setCurrent(new ConversationState(new Identity(identity.getRemoteId())));
  }

  @After
  public void tearDownTool() {
    // Clearing the current state keeps the last acting user from carrying over into later tests.
    ConversationState.setCurrent(null);
  }

  @Test
  public void aRecurrenceChangeKeepsTheParticipantsTheirAnswersTheConferencesAndTheReminders() throws Exception {
    long organiserId = Long.parseLong(testuser1Identity.getId());
    long acceptingId = Long.parseLong(testuser2Identity.getId());
    long decliningId = Long.parseLong(testuser3Identity.getId());
    // Three days ahead in UTC and with no recurrence, so the update below turns a plain event into
    // a series.
    ZonedDateTime start = getDate().withZoneSameInstant(ZoneOffset.UTC).plusDays(3);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setTimeZoneId(ZoneOffset.UTC);
    event.setRecurrence(null);
    // Organiser testuser1 invites testuser2 and testuser3, who then accept and decline.
    event = createEvent(event, organiserId, testuser2Identity, testuser3Identity);
    long eventId = event.getId();
    agendaEventAttendeeService.sendEventResponse(eventId, acceptingId, EventAttendeeResponse.ACCEPTED);
    agendaEventAttendeeService.sendEventResponse(eventId, decliningId, EventAttendeeResponse.DECLINED);
    // The attendee row count before the change; the update must neither add nor drop rows.
    int rowsBefore = agendaEventAttendeeService.getEventAttendees(eventId).getEventAttendees().size();
    // The created event comes with one conference and one organiser reminder, and both are checked
    // again after the update.
    assertEquals(1, agendaEventConferenceService.getEventConferences(eventId).size());
    assertEquals(1, agendaEventReminderService.getEventReminders(eventId, organiserId).size());
    // Links the event to a copy in a remote calendar under the organiser, so the update can be
    // checked to keep that link.
    agendaRemoteEventService.saveRemoteEvent(eventId,
                                             new RemoteEvent(0,
                                                             eventId,
                                                             organiserId,
                                                             "copy-in-the-remote-calendar",
                                                             remoteProvider.getId(),
                                                             remoteProvider.getName()),
                                             organiserId);

    // Only the recurrence arguments are filled; the other arguments are null.
    assertNotNull(tool.updateAgendaEvent(eventId,
                                         null,
                                         null,
                                         null,
                                         null,
                                         null,
                                         "WEEKLY",
                                         1,
                                         null,
                                         3,
                                         false));

    Event updated = agendaEventService.getEventById(eventId);
    assertNotNull(updated.getRecurrence());
    List<EventAttendee> rows = agendaEventAttendeeService.getEventAttendees(eventId).getEventAttendees();
    // Collectors.toMap throws IllegalStateException on a repeated key, so building this map also
    // fails if an attendee has two rows after the update.
    Map<Long, EventAttendeeResponse> answers =
                                             rows.stream()
                                                 .collect(Collectors.toMap(EventAttendee::getIdentityId,
                                                                           EventAttendee::getResponse));
    assertEquals(EventAttendeeResponse.ACCEPTED, answers.get(acceptingId));
    assertEquals(EventAttendeeResponse.DECLINED, answers.get(decliningId));
    assertEquals(rowsBefore, rows.size());
    assertEquals(1, agendaEventConferenceService.getEventConferences(eventId).size());
    assertEquals(1, agendaEventReminderService.getEventReminders(eventId, organiserId).size());
    // Looked up by event and organiser, the remote link must still exist with the same remote id.
    RemoteEvent remoteCopy = agendaRemoteEventService.findRemoteEvent(eventId, organiserId);
    assertNotNull("the link to the copy in the remote calendar was dropped", remoteCopy);
    assertEquals("copy-in-the-remote-calendar", remoteCopy.getRemoteId());
  }

  @Test
  public void aSeriesReadListsEachAttendeeOnceWithTheAnswerValidAtItsNextDate() throws Exception {
    long userId = Long.parseLong(testuser5Identity.getId());
    // Truncated to the hour and placed 30 hours back; with dates a day apart, the first two dates
    // are past and the third, about 18 hours ahead, is the next one, as asserted below.
    ZonedDateTime start = ZonedDateTime.now().minusHours(30).withNano(0).withSecond(0).withMinute(0);
    Event series = newEventInstance(start, start.plusHours(1), false);
    long seriesId = createEvent(series, Long.parseLong(testuser1Identity.getId()), testuser5Identity).getId();
    // Each id is the start date of an occurrence, so the ids double as the dates to answer from.
    List<ZonedDateTime> dates = occurrenceIds(seriesId);
    // The user declines the whole series, then accepts from the second date on, which leaves two
    // answer rows for that user.
    agendaEventAttendeeService.sendEventResponse(seriesId, userId, EventAttendeeResponse.DECLINED);
    agendaEventAttendeeService.sendUpcomingEventResponse(seriesId, dates.get(1), userId, EventAttendeeResponse.ACCEPTED);
    assertEquals(2, agendaEventAttendeeService.getEventAttendees(seriesId).getEventAttendees(userId).size());
    assertTrue("the third date is the next one", dates.get(2).isAfter(ZonedDateTime.now()));

    actAs(testuser5Identity);
    // Read as a whole, the series must report the answer valid at its next date, the third, which
    // the acceptance from the second date covers; it must also match getSeriesResponse.
    AgendaEventModel model = tool.getAgendaEventById(seriesId);
    assertEquals(EventAttendeeResponse.ACCEPTED, model.getUserAnswer());
    assertEquals(agendaEventAttendeeService.getSeriesResponse(seriesId, userId), model.getUserAnswer());
    // Even though the user has two rows, the tool lists that user once.
    assertEquals(1,
                 model.getAttendees()
                      .stream()
                      .filter(attendee -> attendee.getUser() != null
                          && testuser5Identity.getRemoteId().equals(attendee.getUser().getUsername()))
                      .count());
  }

  @Test
  public void aListedDateOfASeriesShowsEachAttendeeOnceWithTheAnswerValidAtThatDate() throws Exception {
    long userId = Long.parseLong(testuser5Identity.getId());
    ZonedDateTime start = ZonedDateTime.now().minusHours(30).withNano(0).withSecond(0).withMinute(0);
    Event series = newEventInstance(start, start.plusHours(1), false);
    long seriesId = createEvent(series, Long.parseLong(testuser1Identity.getId()), testuser5Identity).getId();
    List<ZonedDateTime> dates = occurrenceIds(seriesId);
    agendaEventAttendeeService.sendEventResponse(seriesId, userId, EventAttendeeResponse.DECLINED);
    agendaEventAttendeeService.sendUpcomingEventResponse(seriesId, dates.get(1), userId, EventAttendeeResponse.ACCEPTED);
    // A third answer, No from the third date on, gives three rows and makes the series answer No,
    // while the second date keeps its Yes.
    agendaEventAttendeeService.sendUpcomingEventResponse(seriesId, dates.get(2), userId, EventAttendeeResponse.DECLINED);
    assertEquals(3, agendaEventAttendeeService.getEventAttendees(seriesId).getEventAttendees(userId).size());
    assertTrue("the third date is the next one", dates.get(2).isAfter(ZonedDateTime.now()));
    assertEquals("the series read as a whole gives the No of its next date",
                 EventAttendeeResponse.DECLINED,
                 agendaEventAttendeeService.getSeriesResponse(seriesId, userId));

    // A two-minute window around the second date, in UTC and formatted as RFC 3339, selects only
    // that date.
    ZonedDateTime date = dates.get(1).withZoneSameInstant(ZoneOffset.UTC);
    actAs(testuser5Identity);
    List<AgendaEventModel> listed = tool.getAgendaEvents(date.minusMinutes(1).format(AgendaDateUtils.RFC_3339_FORMATTER),
                                                         date.plusMinutes(1).format(AgendaDateUtils.RFC_3339_FORMATTER),
                                                         null,
                                                         null)
                                        .getEvents();
    assertEquals(1, listed.size());
    AgendaEventModel model = listed.get(0);
    // A computed date carries id 0 and points at its series through the parent id.
    assertEquals("a date the series computes, not a row of its own", 0, model.getId());
    assertEquals(seriesId, model.getParentEventId());
    assertEquals(EventAttendeeResponse.ACCEPTED, model.getUserAnswer());
    List<AgendaEventAttendeeModel> userEntries = model.getAttendees()
                                                      .stream()
                                                      .filter(attendee -> attendee.getUser() != null
                                                          && testuser5Identity.getRemoteId()
                                                                              .equals(attendee.getUser().getUsername()))
                                                      .toList();
    // The user appears once, with the Yes valid at that date rather than the series-wide No.
    assertEquals(1, userEntries.size());
    assertEquals(EventAttendeeResponse.ACCEPTED, userEntries.get(0).getResponse());
  }

  @Test
  public void aReadOfALimitedEventGivesItsSeatsAndTheReadersPlaceOnTheWaitingList() throws Exception {
    ZonedDateTime start = getDate().withZoneSameInstant(ZoneOffset.UTC).plusDays(3);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setRecurrence(null);
    event.setCalendarId(spaceCalendar.getId());
    event.setOpen(true);
    // With capacity 1 and testuser4 accepting first, testuser5's acceptance lands on the waiting
    // list in first place.
    event.setCapacity(1);
    long eventId = createEvent(event,
                               Long.parseLong(testuser1Identity.getId()),
                               testuser4Identity,
                               testuser5Identity).getId();
    agendaEventAttendeeService.sendEventResponse(eventId, Long.parseLong(testuser4Identity.getId()),
                                                 EventAttendeeResponse.ACCEPTED);
    agendaEventAttendeeService.sendEventResponse(eventId, Long.parseLong(testuser5Identity.getId()),
                                                 EventAttendeeResponse.ACCEPTED);

    actAs(testuser5Identity);
    AgendaEventModel model = tool.getAgendaEventById(eventId);
    // Read as testuser5: one seat, one accepted, one waiting, and the reader first in line.
    assertEquals(EventAttendeeResponse.WAITING, model.getUserAnswer());
    assertEquals(Integer.valueOf(1), model.getCapacity());
    assertEquals(Integer.valueOf(1), model.getAcceptedCount());
    assertEquals(Integer.valueOf(1), model.getWaitingCount());
    assertEquals(Integer.valueOf(1), model.getWaitingListPosition());
  }

  @Test
  public void anAcceptanceOnAFullEventReadsBackThePlaceOnTheWaitingList() throws Exception {
    long eventId = createLimitedEvent(1);
    agendaEventAttendeeService.sendEventResponse(eventId, Long.parseLong(testuser4Identity.getId()),
                                                 EventAttendeeResponse.ACCEPTED);

    actAs(testuser5Identity);
    // The tool answers as testuser5 and returns the event read back, which shows the acceptance as
    // waiting because testuser4 holds the only seat.
    AgendaEventModel model = tool.acceptAgendaEventInvitation(eventId);
    assertNotNull("the event read back after the answer", model);
    assertEquals(EventAttendeeResponse.WAITING, model.getUserAnswer());
    assertEquals(Integer.valueOf(1), model.getWaitingListPosition());
  }

  @Test
  public void aListingOfTheAgendaKeepsAnEventTheUserIsWaitingFor() throws Exception {
    long eventId = createLimitedEvent(1);
    agendaEventAttendeeService.sendEventResponse(eventId, Long.parseLong(testuser4Identity.getId()),
                                                 EventAttendeeResponse.ACCEPTED);
    agendaEventAttendeeService.sendEventResponse(eventId, Long.parseLong(testuser5Identity.getId()),
                                                 EventAttendeeResponse.ACCEPTED);
    Event event = agendaEventService.getEventById(eventId);

    actAs(testuser5Identity);
    // The window spans from a minute before the event's start to a minute after its end; other
    // events may be listed as well, so the event is picked by id.
    List<AgendaEventModel> listed = tool.getAgendaEvents(event.getStart().minusMinutes(1).format(AgendaDateUtils.RFC_3339_FORMATTER),
                                                         event.getEnd().plusMinutes(1).format(AgendaDateUtils.RFC_3339_FORMATTER),
                                                         null,
                                                         null)
                                        .getEvents();
    AgendaEventModel model =
                           listed.stream().filter(listedEvent -> listedEvent.getId() == eventId).findFirst().orElse(null);
    assertNotNull("the event the user is waiting for is listed", model);
    assertEquals(EventAttendeeResponse.WAITING, model.getUserAnswer());
  }

  @Test
  public void aScriptLinkStoredBeforeIsNotReturnedNextToAnHttpsLink() throws Exception {
    ZonedDateTime start = getDate().withZoneSameInstant(ZoneOffset.UTC).plusDays(3);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setRecurrence(null);
    long eventId = createEvent(event, Long.parseLong(testuser1Identity.getId())).getId();
    // Writes go straight to the conference storage, below the service layer, so the test controls
    // exactly which URLs are stored.
    AgendaEventConferenceStorage storage =
                                         container.getComponentInstanceOfType(AgendaEventConferenceStorage.class);
    // The conference created with the event is removed first, so the script link is the only one
    // stored.
    storage.removeEventConference(agendaEventConferenceService.getEventConferences(eventId).get(0).getId());
    storage.saveEventConference(new EventConference(0, eventId, "web", "javascript:alert(1)", null, null, null));

    // Both the conference read and the event read must withhold that URL.
    assertNull(tool.getEventConference(eventId).getUrl());
    assertNull(tool.getAgendaEventById(eventId).getConferenceUrl());

    // An https conference is added next to the script one, and both reads must return the https
    // URL.
    storage.saveEventConference(new EventConference(0, eventId, "web", "https://meet.example.com/room", null, null, null));
    assertEquals("https://meet.example.com/room", tool.getEventConference(eventId).getUrl());
    assertEquals("https://meet.example.com/room", tool.getAgendaEventById(eventId).getConferenceUrl());
  }

  /**
   * Same limited setup as the seat test above: an open event in the space calendar with the given
   * capacity, organised by testuser1, with testuser4 and testuser5 invited.
   */
  private long createLimitedEvent(int capacity) throws Exception {
    ZonedDateTime start = getDate().withZoneSameInstant(ZoneOffset.UTC).plusDays(3);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setRecurrence(null);
    event.setCalendarId(spaceCalendar.getId());
    event.setOpen(true);
    event.setCapacity(capacity);
    return createEvent(event,
                       Long.parseLong(testuser1Identity.getId()),
                       testuser4Identity,
                       testuser5Identity).getId();
  }

  /**
   * Lists the series' occurrences from one day before its start to five days after and returns
   * their ids, which are ZonedDateTime start dates.
   */
  private List<ZonedDateTime> occurrenceIds(long seriesId) {
    Event stored = agendaEventService.getEventById(seriesId);
    ZonedDateTime start = stored.getStart();
    return agendaEventService.getEventOccurrencesInPeriod(stored,
                                                          start.minusDays(1),
                                                          start.plusDays(5),
                                                          stored.getTimeZoneId(),
                                                          0)
                             .stream()
                             .map(occurrence -> occurrence.getOccurrence().getId())
                             .toList();
  }

}
