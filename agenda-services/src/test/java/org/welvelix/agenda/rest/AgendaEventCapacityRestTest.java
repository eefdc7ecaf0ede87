/*
 * Drives the capacity limit of events through AgendaEventRest against the real agenda services set
 * up by BaseAgendaEventTest. Each test creates an open event or recurring series with a limit, has
 * testuser2 and testuser3 answer ACCEPTED through the attendee service, then sends a changed body
 * or a PATCH field map to the resource. It checks the 400 status and the error code the REST layer
 * returns, and for the confirmed retries it checks the stored event and attendees. The @Before
 * method binds a conversation identity and a mocked application context, and the @After method
 * clears both. entityOf and dateEntityOf copy the stored event into a request body, so each test
 * changes only the field it is about.
 */
package org.welvelix.agenda.rest;

import java.net.URI;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.rest.model.CapacityErrorEntity;
import org.welvelix.agenda.rest.model.EventEntity;
import org.welvelix.agenda.service.BaseAgendaEventTest;
import org.welvelix.agenda.util.RestUtils;
import org.welvelix.container.PortalContainer;
import org.welvelix.portal.config.UserPortalConfigService;
import org.welvelix.services.rest.ApplicationContext;
import org.welvelix.services.rest.impl.ApplicationContextImpl;
import org.welvelix.services.rest.impl.MultivaluedMapImpl;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * REST-side checks on the capacity limit: the PATCH partial-update and the
 * full-save guards, driven through {@link AgendaEventRest} and asserted on
 * the status and code the REST layer builds.
 */
public class AgendaEventCapacityRestTest extends BaseAgendaEventTest {

  @Before
  public void setUpRestContext() {
    // REST calls in these tests run under this identity. It is keyed by testuser1's remote id,
    // while the service helpers take the numeric id from id().
    ConversationState.setCurrent(new ConversationState(new Identity(testuser1Identity.getRemoteId())));

    // A mock with empty properties and a fixed base URI is enough for the resource to run outside
    // a server. Setting it as current makes it visible to the REST calls on this thread.
    ApplicationContext applicationContext = Mockito.mock(ApplicationContext.class);
    Mockito.when(applicationContext.getProperties()).thenReturn(new HashMap<>());
    Mockito.when(applicationContext.getBaseUri()).thenReturn(URI.create("http://localhost:8080/portal/rest"));
    ApplicationContextImpl.setCurrent(applicationContext);
  }

  @After
  public void tearDownRestContext() {
    // Both values are cleared so that a later test cannot run with this test's identity or
    // context.
    ApplicationContextImpl.setCurrent(null);
    ConversationState.setCurrent(null);
  }

  @Test
  public void aNegativeLimitIsABadRequestAtCreation() throws Exception {
    // entityOf can only read a stored event, so a real event is created first and its body is
    // reused.
    EventEntity toCreate = entityOf(openEvent(2).getId());
    // Id 0 marks the body as not yet stored, the same marker that dateEntityOf uses.
    toCreate.setId(0L);
    toCreate.setCapacity(-1);

    Response response = eventRest().createEvent("UTC", false, toCreate);

    assertBadRequest("agenda.capacity.invalid", response);
  }

  @Test
  public void aLimitBelowTheYesAnswersIsABadRequestOnAFullSave() throws Exception {
    // The limit is 2 and both invited users accept, so the limit exactly equals the YES count.
    long eventId = openEvent(2, testuser2Identity, testuser3Identity).getId();
    answer(eventId, testuser2Identity);
    answer(eventId, testuser3Identity);

    EventEntity toSave = entityOf(eventId);
    // 1 is below the two YES answers.
    toSave.setCapacity(1);
    Response response = eventRest().updateEvent(toSave, "UTC", false);

    assertBadRequest("agenda.capacity.belowAccepted", response);
    // The stored limit is still 2, which shows that the rejected save wrote nothing.
    Assert.assertEquals(Integer.valueOf(2), agendaEventService.getEventById(eventId).getCapacity());
  }

  @Test
  public void aClosingIsABadRequestUntilTheUserConfirmsIt() throws Exception {
    // Capacity 1 with two YES answers.
    long eventId = openEvent(1, testuser2Identity, testuser3Identity).getId();
    answer(eventId, testuser2Identity);
    answer(eventId, testuser3Identity);

    EventEntity toSave = entityOf(eventId);
    toSave.setOpen(false);
    // A limit of 1 with two YES answers leaves the event one over its limit when it closes. With
    // the confirmation flag false, the close is refused.
    Response response = eventRest().updateEvent(toSave, "UTC", false);

    assertBadRequest("agenda.capacity.closeNeedsConfirmation", response);

    // The confirmed retry closes the event.
    EventEntity confirmed = entityOf(eventId);
    confirmed.setOpen(false);
    // The last argument is the confirmation flag. With it set to true, the same close goes
    // through.
    response = eventRest().updateEvent(confirmed, "UTC", true);
    Assert.assertEquals(200, response.getStatus());

    // The confirmed close keeps the extra answer: testuser3 is over the limit and still ACCEPTED.
    Assert.assertEquals(Boolean.FALSE, agendaEventService.getEventById(eventId).getOpen());
    Assert.assertEquals(EventAttendeeResponse.ACCEPTED,
                        agendaEventAttendeeService.getEventAttendees(eventId)
                                                  .getEventAttendee(id(testuser3Identity), null)
                                                  .getResponse());
  }

  @Test
  public void aDateClosedAloneIsABadRequestUntilTheUserConfirmsIt() throws Exception {
    // The series starts at 09:00 UTC sixty days ahead.
    ZonedDateTime start = LocalDate.now(ZoneOffset.UTC).plusDays(60).atTime(9, 0).atZone(ZoneOffset.UTC);
    Event series = newEventInstance(start, start.plusHours(1), false);
    series.setTimeZoneId(ZoneOffset.UTC);
    // The end date is cleared so that the count of three alone bounds the series.
    series.getRecurrence().setUntil(null);
    series.getRecurrence().setCount(3);
    series.setCalendarId(spaceCalendar.getId());
    series.setOpen(true);
    series.setCapacity(1);
    long seriesId = createEvent(series,
                                id(testuser1Identity),
                                testuser2Identity,
                                testuser3Identity).getId();
    // The answers are given on the series, so they count against the one slot of each date.
    answer(seriesId, testuser2Identity);
    answer(seriesId, testuser3Identity);

    // Closing the date alone with one slot and two YES answers.
    ZonedDateTime date = start.plusDays(1);
    EventEntity toSave = dateEntityOf(seriesId, date);
    toSave.setOpen(false);
    // The date body has id 0, so it is sent through createEvent, which is how a single date of the
    // series is saved on its own.
    Response response = eventRest().createEvent("UTC", false, toSave);

    assertBadRequest("agenda.capacity.closeNeedsConfirmation", response);
    // The refusal must leave no separate row for that date.
    Assert.assertNull(agendaEventService.getExceptionalOccurrenceEvent(seriesId, date));

    // The confirmed retry materializes the date.
    EventEntity confirmed = dateEntityOf(seriesId, date);
    confirmed.setOpen(false);
    response = eventRest().createEvent("UTC", true, confirmed);

    Assert.assertEquals("unexpected status, body: " + response.getEntity(), 200, response.getStatus());
    // After the confirmed save, the date has its own closed row. testuser3's ACCEPTED answer is
    // carried onto that row's attendee list.
    Event dateRow = agendaEventService.getExceptionalOccurrenceEvent(seriesId, date);
    Assert.assertEquals(Boolean.FALSE, dateRow.getOpen());
    Assert.assertEquals(EventAttendeeResponse.ACCEPTED,
                        agendaEventAttendeeService.getEventAttendees(dateRow.getId())
                                                  .getEventAttendee(id(testuser3Identity), null)
                                                  .getResponse());
  }

  @Test
  public void aLimitPatchedOnALockedEventIsABadRequest() throws Exception {
    // A bare capacity change on a closed event is rejected.
    Event locked = spaceEvent(0);
    // The event is closed before it is stored, so it is locked when the PATCH arrives.
    locked.setOpen(false);
    long eventId = createEvent(locked, id(testuser1Identity)).getId();

    MultivaluedMap<String, String> fields = new MultivaluedMapImpl();
    // The PATCH carries only the capacity field, so the refusal comes from the closed state and
    // not from a conflict with YES answers.
    fields.putSingle("capacity", "2");
    Response response = eventRest().updateEventFields(eventId, false, false, "UTC", false, fields);

    assertBadRequest("agenda.capacity.notAllowed", response);
  }

  @Test
  public void aSeriesLimitBelowTheYesAnswersOfADateIsABadRequestNamingIt() throws Exception {
    ZonedDateTime start = LocalDate.now(ZoneOffset.UTC).plusDays(60).atTime(9, 0).atZone(ZoneOffset.UTC);
    Event series = newEventInstance(start, start.plusHours(1), false);
    series.setTimeZoneId(ZoneOffset.UTC);
    series.getRecurrence().setUntil(null);
    series.getRecurrence().setCount(3);
    series.setCalendarId(spaceCalendar.getId());
    series.setOpen(true);
    series.setCapacity(2);
    long seriesId = createEvent(series,
                                id(testuser1Identity),
                                testuser2Identity,
                                testuser3Identity).getId();
    answer(seriesId, testuser2Identity);
    answer(seriesId, testuser3Identity);

    // Lowering the series limit to 1 while two YES answers exist.
    MultivaluedMap<String, String> fields = new MultivaluedMapImpl();
    fields.putSingle("capacity", "1");
    // The second argument is true here, unlike the single-event PATCH, so the change is applied to
    // the whole series.
    Response response = eventRest().updateEventFields(seriesId, true, false, "UTC", false, fields);

    Assert.assertEquals("unexpected status, body: " + response.getEntity(), 400, response.getStatus());
    // This error is not a bare code. The body holds the code plus the ISO date of the offending
    // occurrence, which here is the first date, start.toLocalDate(). The body is matched with
    // equals on the whole entity.
    Assert.assertEquals(new CapacityErrorEntity("agenda.capacity.belowAccepted",
                                                start.toLocalDate().toString()),
                        response.getEntity());
  }

  private static void assertBadRequest(String code, Response response) {
    // The body is put into the failure message so that a wrong status shows what the resource
    // returned.
    Assert.assertEquals("unexpected status, body: " + response.getEntity(), 400, response.getStatus());
    // These cases expect the body to be the code string itself.
    Assert.assertEquals(code, response.getEntity());
  }

  private AgendaEventRest eventRest() {
    // A new resource is built for each call from the base-class services. Only the portal config
    // service and the container are mocks.
    return new AgendaEventRest(identityManager,
                               Mockito.mock(UserPortalConfigService.class),
                               agendaCalendarService,
                               agendaEventService,
                               agendaEventConferenceService,
                               agendaRemoteEventService,
                               agendaEventDatePollService,
                               agendaEventReminderService,
                               agendaEventAttendeeService,
                               Mockito.mock(PortalContainer.class));
  }

  private Event spaceEvent(int capacity) {
    // The start is a whole hour sixty days ahead in the system zone, so the event stays in the
    // future however long the test run takes.
    ZonedDateTime start = ZonedDateTime.now()
                                       .plusDays(60)
                                       .withNano(0)
                                       .withSecond(0)
                                       .withMinute(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setCalendarId(spaceCalendar.getId());
    // With no recurrence, this is a single event and not a series.
    event.setRecurrence(null);
    event.setOpen(true);
    event.setCapacity(capacity);
    return event;
  }

  private Event openEvent(int capacity, org.welvelix.social.core.identity.model.Identity... attendees) throws Exception { // NOSONAR
    // testuser1 is passed as the creator, and the varargs identities become the invited attendees.
    return createEvent(spaceEvent(capacity), id(testuser1Identity), attendees);
  }

  private void answer(long eventId, org.welvelix.social.core.identity.model.Identity identity) throws Exception { // NOSONAR
    // ACCEPTED is the YES answer that the limit is checked against.
    agendaEventAttendeeService.sendEventResponse(eventId, id(identity), EventAttendeeResponse.ACCEPTED);
  }

  private EventEntity entityOf(long eventId) {
    // The body is built from the stored event with no occurrence id, in UTC and with the "all"
    // expand list, so every field the resource reads is filled in.
    return RestUtils.getEventEntity(identityManager,
                                    agendaCalendarService,
                                    agendaEventService,
                                    agendaRemoteEventService,
                                    agendaEventDatePollService,
                                    agendaEventReminderService,
                                    agendaEventConferenceService,
                                    agendaEventAttendeeService,
                                    agendaEventService.getEventById(eventId),
                                    null,
                                    ZoneOffset.UTC,
                                    List.of("all"));
  }

  private EventEntity dateEntityOf(long seriesId, ZonedDateTime occurrenceId) throws Exception {
    // The occurrence is worked out from the series as testuser1 and is not read from a stored row.
    Event date = agendaEventService.getEventOccurrence(seriesId,
                                                       occurrenceId,
                                                       ZoneOffset.UTC,
                                                       id(testuser1Identity));
    EventEntity entity = RestUtils.getEventEntity(identityManager,
                                                  agendaCalendarService,
                                                  agendaEventService,
                                                  agendaRemoteEventService,
                                                  agendaEventDatePollService,
                                                  agendaEventReminderService,
                                                  agendaEventConferenceService,
                                                  agendaEventAttendeeService,
                                                  date,
                                                  occurrenceId,
                                                  ZoneOffset.UTC,
                                                  List.of("all"));
    entity.setId(0L); // a date row not materialized yet
    return entity;
  }

  private static long id(org.welvelix.social.core.identity.model.Identity identity) { // NOSONAR
    // This parses the numeric identity id, which is not the remote id bound in setUpRestContext. A
    // non-numeric id would throw NumberFormatException.
    return Long.parseLong(identity.getId());
  }
}
