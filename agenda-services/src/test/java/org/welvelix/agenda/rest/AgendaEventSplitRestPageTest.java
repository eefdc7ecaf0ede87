/*
 * Checks that the split endpoint accepts a series exactly as an event page would send it back
 * after reading it, and splits it at a later date. pageJson serializes the series through
 * RestUtils and JsonGeneratorImpl, with a mocked application context installed only for that call.
 * The test edits that JSON: it trims the calendar owner, drops the server-set fields, changes the
 * summary and dates, and adds an unknown field and a null field. It then posts the result through
 * a standalone MockMvc over AgendaEventSplitRest. The split request itself runs with no current
 * application context, and the checks read the continuation and the shortened series back through
 * the services.
 */
package org.welvelix.agenda.rest;

import java.net.URI;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.rest.model.EventEntity;
import org.welvelix.agenda.service.BaseAgendaEventTest;
import org.welvelix.agenda.util.AgendaDateUtils;
import org.welvelix.agenda.util.RestUtils;
import org.welvelix.services.rest.ApplicationContext;
import org.welvelix.services.rest.impl.ApplicationContextImpl;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.ws.frameworks.json.impl.JsonGeneratorImpl;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.JacksonJsonHttpMessageConverter;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Splitting a series from a date through the REST endpoint, sending back the series as an event page reads
 * it.
 */
public class AgendaEventSplitRestPageTest extends BaseAgendaEventTest { // NOSONAR

  // A mapper that accepts nulls for primitive fields.
  private final JsonMapper platformMapper =
                                          JsonMapper.builder()
                                                    .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
                                                    .build();

  /**
   * Built before each test over a fresh resource, so no state is kept between tests.
   */
  private MockMvc mockMvc;

  @Before
  public void setUpResource() {
    // testuser1, the series creator, is the current user for the split.
    ConversationState.setCurrent(new ConversationState(new Identity(testuser1Identity.getRemoteId())));
    AgendaEventSplitRest resource = new AgendaEventSplitRest(identityManager,
                                                             agendaEventService,
                                                             agendaEventAttendeeService);
    // The lenient mapper reads the request body and writes the answer, and the test parses both
    // the page JSON and the answer with it too.
    mockMvc = MockMvcBuilders.standaloneSetup(resource)
                             .setMessageConverters(new JacksonJsonHttpMessageConverter(platformMapper))
                             .build();
  }

  @After
  public void tearDownResource() {
    // pageJson already clears the context in its finally block; the teardown also clears it and
    // the reader so neither reaches the next test.
    ApplicationContextImpl.setCurrent(null);
    ConversationState.setCurrent(null);
  }

  @Test
  public void theSeriesThePageReadSplitsWithNoJaxRsContext() throws Exception { // NOSONAR
    // Sixty days ahead, so every date of the series, the split date included, is still to come.
    ZonedDateTime start = LocalDate.now(ZoneOffset.UTC).plusDays(60).atTime(9, 0).atZone(ZoneOffset.UTC);
    Event seriesEvent = newEventInstance(start, start.plusHours(1), false);
    seriesEvent.setTimeZoneId(ZoneOffset.UTC);
    seriesEvent.getRecurrence().setUntil(null);
    seriesEvent.getRecurrence().setCount(4);
    // The series is placed in the space calendar and not open, so the page JSON carries that
    // calendar and its owner.
    seriesEvent.setCalendarId(spaceCalendar.getId());
    seriesEvent.setOpen(false);
    Event series = createEvent(seriesEvent, id(testuser1Identity), testuser2Identity);
    // testuser2's answer on the whole series, which the continuation must keep.
    agendaEventAttendeeService.sendEventResponse(series.getId(),
                                                 id(testuser2Identity),
                                                 EventAttendeeResponse.ACCEPTED);

    // The assertions below expect two dates of the series before this split date.
    ZonedDateTime splitFrom = start.plusDays(2);
    // The series as an event page reads it.
    ObjectNode pageEvent = (ObjectNode) platformMapper.readTree(pageJson(series.getId()));
    // pageJson set testuser2 as modifier on the copy it serialized, so the page's JSON must carry
    // that modifier's profile.
    Assert.assertNotNull("the page's series has no modifier to send back", pageEvent.get("modifier").get("profile"));
    // Only the identifying fields of the calendar owner are sent back.
    ObjectNode owner = (ObjectNode) pageEvent.get("calendar").get("owner");
    // retain keeps only the named fields of the owner object and drops the rest.
    owner.retain("id", "providerId", "remoteId");

    // The fields that the server sets are not sent back.
    pageEvent.remove(List.of("id", "attendees", "creator"));
    // The edited fields.
    pageEvent.put("summary", "Edited from the third date");
    // The new start and end are the split date and one hour later, in RFC 3339 form.
    pageEvent.put("start", AgendaDateUtils.toRFC3339Date(splitFrom));
    pageEvent.put("end", AgendaDateUtils.toRFC3339Date(splitFrom.plusHours(1)));
    pageEvent.put("timed", true);
    // A field that the event does not have.
    pageEvent.put("name", "the calendar view's own field");
    // A field sent back as null.
    pageEvent.putNull("allowAttendeeToInvite");

    // One attendee is added by id, provider and remote id, none is removed, and the split date
    // repeats the new start; sendInvitation is false.
    String body = "{\"event\": " + pageEvent + ", \"addedAttendees\": [{\"identity\": {\"id\": \""
        + testuser3Identity.getId() + "\", \"providerId\": \"organization\", \"remoteId\": \""
        + testuser3Identity.getRemoteId() + "\"}}], \"removedAttendees\": [], \"splitFrom\": \""
        + AgendaDateUtils.toRFC3339Date(splitFrom) + "\", \"sendInvitation\": false}";

    // The post-processor sets the remote user on the mock request, and the time zone is passed as
    // a query parameter.
    MockHttpServletResponse response = mockMvc.perform(MockMvcRequestBuilders.post("/events/" + series.getId() + "/split")
                                                                                                  .with(request -> {
                                                                                                    request.setRemoteUser(testuser1Identity.getRemoteId());
                                                                                                    return request;
                                                                                                  })
                                                                                                  .param("timeZoneId",
                                                                                                         "UTC")
                                                                                                  .contentType(MediaType.APPLICATION_JSON)
                                                                                                  .content(body))
                                              .andReturn()
                                              .getResponse();
    String answer = response.getContentAsString();
    // The answer body is the assertion message, so a failed status shows what the server returned.
    Assert.assertEquals(answer, 200, response.getStatus());

    // The id in the answer is that of the continuation, a new event distinct from the series.
    long continuationId = platformMapper.readTree(answer).get("id").asLong();
    Assert.assertNotEquals(series.getId(), continuationId);
    Event continuation = agendaEventService.getEventById(continuationId);
    Assert.assertEquals("Edited from the third date", continuation.getSummary());
    // The attendees are the server's, with their answer, and the user added has joined.
    Assert.assertEquals(EventAttendeeResponse.ACCEPTED,
                        agendaEventAttendeeService.getEventAttendees(continuationId)
                                                  .getEventAttendee(id(testuser2Identity), null)
                                                  .getResponse());
    // testuser3 joined only through the request's addedAttendees list.
    Assert.assertNotNull("the user added is not on the continuation",
                         agendaEventAttendeeService.getEventAttendees(continuationId)
                                                   .getEventAttendee(id(testuser3Identity), null));
    // The series keeps its dates before the split date only
    Event ended = agendaEventService.getEventById(series.getId());
    // Counted between one day before the start and ten days after it.
    Assert.assertEquals("the series keeps its dates before the split date only",
                        2,
                        agendaEventService.getEventOccurrencesInPeriod(ended,
                                                                       start.minusDays(1),
                                                                       start.plusDays(10),
                                                                       ZoneOffset.UTC,
                                                                       0).size());
  }

  /**
   * Returns the JSON of the series as the REST layer builds it, using the "all" expand and no
   * date.
   */
  private String pageJson(long seriesId) throws Exception {
    // Serializes the series as the REST layer does, with a mocked application context and another modifier.
    ApplicationContext applicationContext = Mockito.mock(ApplicationContext.class);
    Mockito.when(applicationContext.getProperties()).thenReturn(new HashMap<>());
    Mockito.when(applicationContext.getBaseUri()).thenReturn(URI.create("http://localhost:8080/portal/rest"));
    // The context is current only inside this call, so the split request that follows runs with
    // none.
    ApplicationContextImpl.setCurrent(applicationContext);
    try {
      // Read in UTC for testuser1, the same user that performs the split.
      Event stored = agendaEventService.getEventById(seriesId, ZoneOffset.UTC, id(testuser1Identity));
      // The modifier is changed only on this read copy; nothing here saves it.
      stored.setModifierId(id(testuser2Identity));
      EventEntity series = RestUtils.getEventEntity(identityManager,
                                                    agendaCalendarService,
                                                    agendaEventService,
                                                    agendaRemoteEventService,
                                                    agendaEventDatePollService,
                                                    agendaEventReminderService,
                                                    agendaEventConferenceService,
                                                    agendaEventAttendeeService,
                                                    stored,
                                                    null,
                                                    ZoneOffset.UTC,
                                                    List.of("all"));
      // Serialized with the platform's JSON generator rather than the MockMvc mapper, giving the
      // form the page receives.
      return new JsonGeneratorImpl().createJsonObject(series).toString();
    } finally {
      ApplicationContextImpl.setCurrent(null);
    }
  }

  private static long id(org.welvelix.social.core.identity.model.Identity identity) {
    // Takes the social identity type, distinct from the security Identity imported above; its id
    // must be a numeric string or parseLong throws.
    return Long.parseLong(identity.getId());
  }
}
