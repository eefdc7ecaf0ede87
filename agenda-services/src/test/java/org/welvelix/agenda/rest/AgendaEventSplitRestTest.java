/*
 * Drives the event-split REST resource through MockMvc in standalone mode, with the identity
 * manager, event service and attendee service mocked afresh before each test. Each test stubs the
 * series' attendees and sends a JSON body, built by the string helpers at the bottom, to the split
 * URL as a fixed remote user. It then checks the HTTP status and message code, or captures the
 * EventSplit handed to splitEvent to inspect the resolved attendees, zones and dates. Many tests
 * make splitEvent throw so that only its arguments matter. Others map each kind of exception to a
 * status and a fixed code that must not echo exception or parser text.
 */
package org.welvelix.agenda.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeeList;
import org.welvelix.agenda.model.EventSplit;
import org.welvelix.agenda.service.AgendaEventAttendeeService;
import org.welvelix.agenda.service.AgendaEventService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.JacksonJsonHttpMessageConverter;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Exercises the endpoint that splits a recurring event series in two.
 */
class AgendaEventSplitRestTest {

  /**
   * Remote user set on every request; setUp resolves it to the caller identity below.
   */
  private static final String                   USERNAME                    = "testuser1";

  /**
   * Caller's identity id; the mock identity reports it as the string "5", and the resource is
   * expected to pass it on as the long 5, the last splitEvent argument.
   */
  private static final long                     USER_IDENTITY_ID            = 5l;

  private static final long                     EVENT_ID                    = 42l;

  /**
   * Resolves to /events/42/split; the path id is matched with eq(EVENT_ID) in every stub and
   * verification.
   */
  private static final String                   SPLIT_URL                   = "/events/" + EVENT_ID + "/split";

  /**
   * The three collaborators are fresh Mockito mocks per test, so stubbings and recorded calls
   * never carry over between tests.
   */
  private AgendaEventService                    agendaEventService;

  private AgendaEventAttendeeService            attendeeService;

  private IdentityManager                       identityManager;

  private MockMvc                               mockMvc;

  @BeforeEach
  void setUp() {
    identityManager = mock(IdentityManager.class);
    agendaEventService = mock(AgendaEventService.class);
    attendeeService = mock(AgendaEventAttendeeService.class);

    // Caller identity looked up by username; any other username gets Mockito's default null from
    // getOrCreateUserIdentity.
    Identity userIdentity = mock(Identity.class);
    when(userIdentity.getId()).thenReturn(String.valueOf(USER_IDENTITY_ID));
    when(identityManager.getOrCreateUserIdentity(USERNAME)).thenReturn(userIdentity);

    AgendaEventSplitRest resource =
                                  new AgendaEventSplitRest(identityManager, agendaEventService, attendeeService);

    // With this feature off, a JSON null for a primitive field is read as the type's default
    // instead of failing, so bodies carrying "id": null in an attendee identity still deserialize.
    JsonMapper platformMapper = JsonMapper.builder().disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
                                          .build();

    // Standalone setup builds no application context: only this resource is served, and its
    // converter list is replaced by the one Jackson converter above.
    mockMvc = MockMvcBuilders.standaloneSetup(resource)
                             .setMessageConverters(new JacksonJsonHttpMessageConverter(platformMapper))
                             .build();
  }

  @Test
  void aSplitRemovingAnEmailNobodyInvitedCreatesNoIdentity() throws Exception {
    // removing an address nobody was invited under must not create an identity
    // for it
    seriesAttendees(7l, "testuser2");
    // splitEvent is made to throw so the request ends early, yet the call and its EventSplit
    // argument are still recorded for capturedSplit.
    refusedAsForbidden();

    // Nothing is added; the only removal is an email guest that is not among the series attendees.
    split(null, false, body("[]", "[" + attendee(null, "GUEST_USER", "nobody@example.com") + "]"))
                                                                                                  .andExpect(status().isForbidden())
                                                                                                  .andExpect(jsonPath("$.message").value("agenda.split.forbidden"));
    // The unknown guest does not turn into a removal, since only the series attendee with identity
    // 7 could match.
    assertTrue(capturedSplit().removedIdentityIds().isEmpty());
    // Checks that no identity was looked up or created under the GUEST_USER provider for that
    // address.
    verify(identityManager, never()).getOrCreateIdentity(any(), eq("nobody@example.com"));
  }

  @Test
  void aSplitResolvesARemovalAmongTheSeriesAttendeesByRemoteId() throws Exception {
    // The series holds one accepted attendee, identity 7, whose identity has provider
    // "organization" and remote id testuser2.
    seriesAttendees(7l, "testuser2");
    refusedAsForbidden();

    // Both removals match by provider and remote id; only testuser2 corresponds to a series
    // attendee.
    split(null, false,
          body("[]",
               "[" + attendee(null, "organization", "testuser2") + "," + attendee(null, "organization", "testuser3") + "]"));

    // testuser3 is not among the series attendees and is ignored
    assertEquals(Set.of(7l), capturedSplit().removedIdentityIds());
  }

  @Test
  void aSplitResolvesARemovalAmongTheSeriesAttendeesByIdentityId() throws Exception {
    // Identity 7 is in the series, while identity 8 was never registered with getIdentity or the
    // attendee list.
    seriesAttendees(7l, "testuser2");
    refusedAsForbidden();

    // Removals given only by identity id, with provider and remote id written as JSON null.
    split(null, false, body("[]", "[" + attendee("7", null, null) + "," + attendee("8", null, null) + "]"));

    // by identifier too — still intersected with the series, 8 is ignored
    assertEquals(Set.of(7l), capturedSplit().removedIdentityIds());
  }

  @Test
  void aSplitResolvesAnAddedEmailGuestAsANewEventDoes() throws Exception {
    // a guest invited by email, unknown to the platform, is resolved through
    // identityManager.getOrCreateIdentity()
    seriesAttendees(7l, "testuser2");
    // Thrown only after the EventSplit is built, so the added guest's resolution is still
    // captured.
    refusedAsForbidden();

    // Identity the identity manager returns for the email guest; its string id "9" is expected as
    // 9 in addedIdentityIds.
    Identity guest = mock(Identity.class);
    when(guest.getId()).thenReturn("9");
    when(identityManager.getOrCreateIdentity("GUEST_USER", "guest@example.com"))
                                                                              .thenReturn(guest);

    split(null, true, body("[" + attendee(null, "GUEST_USER", "guest@example.com") + "]", "[]"));

    assertEquals(List.of(9l), capturedSplit().addedIdentityIds());
    // The two booleans are expected true because the request sets confirmClose=true and the body
    // sends sendInvitation true; the date is the body's splitFrom parsed as a ZonedDateTime.
    verify(agendaEventService).splitEvent(eq(EVENT_ID), any(), eq(ZonedDateTime.parse("2026-10-05T09:00:00Z")), eq(true), eq(true), eq(USER_IDENTITY_ID));
  }

  @Test
  void aSplitInvitesAnAddedAddressOfAPlatformUserAsThatUser() throws Exception {
    // inviting the address of a platform user invites that user, not an email
    // guest under the same address
    seriesAttendees(7l, "testuser2");
    refusedAsForbidden();

    // Platform user the address belongs to; its provider and remote id are what the resource must
    // resolve it by.
    Identity user = mock(Identity.class);
    when(user.getId()).thenReturn("11");
    when(user.getProviderId()).thenReturn("organization");
    when(user.getRemoteId()).thenReturn("testuser3");
    // Stubs match exact arguments, so the resource must pass the remote id exactly as sent, mixed
    // case included, and the caller's identity id 5.
    when(attendeeService.getUserIdentityByEmail("Testuser3@Example.com", 5l)).thenReturn(user);
    // the user's identity is resolved by its provider and remote id
    when(identityManager.getOrCreateIdentity("organization", "testuser3")).thenReturn(user);

    // The attendee's id field holds the lower-case address, while its remote id keeps the mixed
    // case that the lookup is stubbed with.
    split(null, true,
          body("[" + attendee("testuser3@example.com", "GUEST_USER", "Testuser3@Example.com") + "]", "[]"));

    assertEquals(List.of(11l), capturedSplit().addedIdentityIds());
    // No guest identity is created under any address once the address belongs to a user.
    verify(identityManager, never()).getOrCreateIdentity(eq("GUEST_USER"), any());
  }

  @Test
  void aRefusedSplitGetsBadRequestWithItsMessageCodeAndDate() throws Exception {
    // a refusal is answered with its message code
    seriesAttendees(7l, "testuser2");
    // The message text is itself a message code here, and the answer is expected to carry it
    // unchanged with no date field.
    when(agendaEventService.splitEvent(eq(EVENT_ID), any(), any(), anyBoolean(), anyBoolean(), anyLong()))
                                                                                                          .thenThrow(new IllegalArgumentException("agenda.capacity.closeNeedsConfirmation"));

    split(null, false, body("[]", "[]"))
                                        .andExpect(status().isBadRequest())
                                        .andExpect(jsonPath("$.message").value("agenda.capacity.closeNeedsConfirmation"))
                                        .andExpect(jsonPath("$.date").doesNotExist());

    // a capacity structured exception carries the date to answer with
    when(agendaEventService.splitEvent(eq(EVENT_ID), any(), any(), anyBoolean(), anyBoolean(), anyLong()))
                                                                                                          .thenThrow(new org.welvelix.agenda.exception.CapacityBelowAcceptedException(LocalDate.of(2026,
                                                                                                                                                                                                     Month.OCTOBER,
                                                                                                                                                                                                     7)));

    split(null, false, body("[]", "[]"))
                                        .andExpect(status().isBadRequest())
                                        .andExpect(jsonPath("$.message").value("agenda.capacity.belowAccepted"))
                                        .andExpect(jsonPath("$.date").value("2026-10-07"));
  }

  @Test
  void aSplitOfAnUnknownSeriesGetsNotFound() throws Exception {
    // the event does not exist for the caller: it is reported as a 404 with its
    // typed code, not as the bad request a domain rule would earn
    seriesAttendees(7l, "testuser2");
    // The typed exception carries only its type; the expected code comes from that type, not from
    // any message text.
    when(agendaEventService.splitEvent(eq(EVENT_ID), any(), any(), anyBoolean(), anyBoolean(), anyLong()))
                                                                                                          .thenThrow(new org.welvelix.agenda.exception.AgendaException(org.welvelix.agenda.exception.AgendaExceptionType.EVENT_NOT_FOUND));

    split(null, false, body("[]", "[]"))
                                        .andExpect(status().isNotFound())
                                        .andExpect(jsonPath("$.message").value("agenda.eventNotFound"));
  }

  @Test
  void aSplitAnswersTheContinuationsIdentifier() throws Exception {
    // the identifier of the continuation is answered
    seriesAttendees(7l, "testuser2");
    // A successful split returns the continuation event; only its id, 77, is set and expected back
    // as $.id.
    Event continuation = new Event();
    continuation.setId(77l);
    when(agendaEventService.splitEvent(eq(EVENT_ID), any(), any(), anyBoolean(), anyBoolean(), anyLong())).thenReturn(continuation);

    // No refusal is stubbed in this test, so the request runs through to a 200 answer.
    split("UTC", false, body("[]", "[]"))
                                         .andExpect(status().isOk())
                                         .andExpect(jsonPath("$.id").value(77));
  }

  @Test
  void aSplitPassesItsZoneAndTheZoneTheSeriesWasReadIn() throws Exception {
    // the continuation's zone and the zone the series was read in are passed
    // apart
    seriesAttendees(7l, "testuser2");
    refusedAsForbidden();

    // The event in the body carries zone "UTC" and the parameter is "Etc/UTC"; ZoneId equality
    // compares ids, so the two differ and show which value went where.
    split("Etc/UTC", false, body("[]", "[]"));

    // The captured split holds the event with its own zone apart from readZone, the parameter the
    // dates were read in.
    EventSplit split = capturedSplit();
    assertEquals(ZoneId.of("UTC"), split.event().getTimeZoneId());
    assertEquals(ZoneId.of("Etc/UTC"), split.readZone());
  }

  @Test
  void aSplitGivingNoZoneReadsItsDatesInTheZoneTheSeriesWasReadInAndKeepsTheSeriesZone() throws Exception {
    // with no zone in the event, its dates are read in the zone given as
    // parameter and the series keeps its own zone
    seriesAttendees(7l, "testuser2");
    refusedAsForbidden();

    // The event has no zone, and its start and end carry no offset, so they are read in the Paris
    // parameter.
    split("Europe/Paris", false, body(null, "2026-10-05T10:00:00", "2026-10-05T11:00:00", "[]", "[]"))
                                                                                                      .andExpect(status().isForbidden());

    EventSplit split = capturedSplit();
    // the series' zone is kept : `null`
    assertEquals(null, split.event().getTimeZoneId());
    // 10:00 in Paris is 08:00 UTC
    assertEquals(ZonedDateTime.parse("2026-10-05T08:00:00Z").toInstant(), split.event().getStart().toInstant());
  }

  @Test
  void aSplitGivingNoZoneNorTheZoneTheSeriesWasReadInKeepsTheSeriesZone() throws Exception {
    seriesAttendees(7l, "testuser2");
    refusedAsForbidden();

    // Neither the event nor the request gives a zone, and start and end are left out too.
    split(null, false, body(null, null, null, "[]", "[]"));

    assertEquals(null, capturedSplit().event().getTimeZoneId());
  }

  @Test
  void aSplitInAZoneThatDoesNotExistGetsBadRequestWithACodeAndWritesNothing() throws Exception {
    // an unknown zone is refused with a code before anything is written
    seriesAttendees(7l, "testuser2");

    // A well-formed but unknown region id is expected to be refused under the same invalid-date
    // code as an unparseable date.
    split("Mars/Olympus_Mons", false, body("[]", "[]"))
                                                       .andExpect(status().isBadRequest())
                                                       .andExpect(jsonPath("$.message").value("agenda.split.invalidDate"));
    // Verifies with anyLong so that no splitEvent call at all, for any event, slips through.
    verify(agendaEventService, never()).splitEvent(anyLong(), any(), any(), anyBoolean(), anyBoolean(), anyLong());
  }

  @Test
  void aSplitFromADateThatDoesNotParseGetsBadRequestWithACode() throws Exception {
    seriesAttendees(7l, "testuser2");
    // That exact string occurs only as splitFrom in the helper body, so only the split date
    // becomes unparseable.
    String body = body("[]", "[]").replace("2026-10-05T09:00:00.000Z", "the fifth of October");

    // The bad splitFrom is expected to be answered with a code, leaving the event service
    // unstubbed.
    String answer = split(null, false, body)
                                            .andExpect(status().isBadRequest())
                                            .andExpect(jsonPath("$.message").value("agenda.split.invalidDate"))
                                            .andReturn()
                                            .getResponse()
                                            .getContentAsString();
    // the value that did not parse is never echoed
    assertFalse(answer.contains("fifth"), answer);
  }

  @Test
  void aFailedSplitAnswersAFixedCodeAndNeverTheExceptionText() throws Exception {
    // an exception message may carry SQL and table names ; the answer is a
    // fixed code
    seriesAttendees(7l, "testuser2");
    // The exception text mimics a persistence error naming SQL and a table.
    when(agendaEventService.splitEvent(eq(EVENT_ID), any(), any(), anyBoolean(), anyBoolean(), anyLong()))
                                                                                                          .thenThrow(new IllegalStateException("could not execute statement [Duplicate entry] [insert into EXO_AGENDA_EVENT]"));

    String answer = split(null, false, body("[]", "[]"))
                                                        .andExpect(status().isInternalServerError())
                                                        .andExpect(jsonPath("$.message").value("agenda.split.failed"))
                                                        .andReturn()
                                                        .getResponse()
                                                        .getContentAsString();
    // Checks that the table name from the exception text does not reach the answer.
    assertFalse(answer.contains("EXO_AGENDA_EVENT"), answer);
  }

  @Test
  void anUncodedRefusalNeverEchoesItsText() throws Exception {
    // a rejection that never named a code is answered under a fixed one
    seriesAttendees(7l, "testuser2");
    // Same exception type as a coded refusal, but its text is not a code, so a fixed code is
    // expected instead.
    when(agendaEventService.splitEvent(eq(EVENT_ID), any(), any(), anyBoolean(), anyBoolean(), anyLong()))
                                                                                                          .thenThrow(new IllegalArgumentException("Unknown column 'x' in where clause"));

    String answer = split(null, false, body("[]", "[]"))
                                                        .andExpect(status().isBadRequest())
                                                        .andExpect(jsonPath("$.message").value("agenda.split.invalid"))
                                                        .andReturn()
                                                        .getResponse()
                                                        .getContentAsString();
    // Checks that the column wording of the text does not reach the answer.
    assertFalse(answer.contains("column"), answer);
  }

  @Test
  void anUnreadableBodyGetsBadRequestWithACodeAndNeverTheParserText() throws Exception {
    // a body that does not parse is answered with a code, never with the
    // parser's text
    String answer = split(null, false, "{\"event\": {\"summary\": ")
                                                                    .andExpect(status().isBadRequest())
                                                                    .andExpect(jsonPath("$.message").value("agenda.split.invalid"))
                                                                    .andReturn()
                                                                    .getResponse()
                                                                    .getContentAsString();
    // Looks for parser wording in the answer; the code alone should be sent.
    assertFalse(answer.contains("Unexpected"), answer);
    // Deserialization fails before the resource runs, so splitEvent must not be reached.
    verify(agendaEventService, never()).splitEvent(anyLong(), any(), any(), anyBoolean(), anyBoolean(), anyLong());
  }

  @Test
  void aSplitWithNoEventGetsBadRequestWithItsCode() throws Exception {
    // a body without an event, or a split of no event, is refused with its code
    split(null, false, "{\"splitFrom\": \"2026-10-05T09:00:00.000Z\"}")
                                                                       .andExpect(status().isBadRequest())
                                                                       .andExpect(jsonPath("$.message").value("agenda.eventMandatory"));

    // Built by hand because split() always posts to SPLIT_URL; an id of 0 is expected to count as
    // no event id.
    mockMvc.perform(post("/events/0/split").with(request -> {
      request.setRemoteUser(USERNAME);
      return request;
    })
                   .contentType(MediaType.APPLICATION_JSON)
                   .content(body("[]", "[]")))
           .andExpect(status().isBadRequest())
           .andExpect(jsonPath("$.message").value("agenda.eventIdMandatory"));
  }

  /**
   * Registers one series attendee: getIdentity(identityId) answers an "organization" identity for
   * username, and the attendee list for EVENT_ID holds a single accepted attendee with that
   * identity id. Removals are resolved only against this list.
   */
  private void seriesAttendees(long identityId, String username) {
    Identity identity = mock(Identity.class);
    when(identity.getId()).thenReturn(String.valueOf(identityId));
    when(identity.getProviderId()).thenReturn("organization");
    when(identity.getRemoteId()).thenReturn(username);
    // Removals given by provider and remote id can match the attendee only through this lookup.
    when(identityManager.getIdentity(identityId)).thenReturn(identity);

    EventAttendeeList attendees = new EventAttendeeList(List.of(
                                                                new EventAttendee(1l, EVENT_ID, identityId, EventAttendeeResponse.ACCEPTED)));
    when(attendeeService.getEventAttendees(EVENT_ID)).thenReturn(attendees);
  }

  /**
   * IllegalAccessException is expected to become a 403 with the forbidden code; tests use it to
   * stop the request after splitEvent has recorded its arguments.
   */
  private void refusedAsForbidden() throws Exception {
    when(agendaEventService.splitEvent(eq(EVENT_ID),
                                       any(),
                                       any(),
                                       anyBoolean(),
                                       anyBoolean(),
                                       anyLong())).thenThrow(new IllegalAccessException("not allowed"));
  }

  /**
   * Posts body to the split URL as USERNAME, with confirmClose always sent as "true" or "false".
   */
  private org.springframework.test.web.servlet.ResultActions split(String timeZoneId,
                                                                   boolean confirmClose,
                                                                   String body) throws Exception {
    org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder request = post(SPLIT_URL).with(r -> {
      r.setRemoteUser(USERNAME);
      return r;
    })
                                                                                                        .contentType(MediaType.APPLICATION_JSON)
                                                                                                        .content(body)
                                                                                                        .param("confirmClose",
                                                                                                               String.valueOf(confirmClose));

    // A null zone leaves the parameter out entirely instead of sending an empty value.
    if (timeZoneId != null) {
      request.param("timeZoneId", timeZoneId);
    }

    return mockMvc.perform(request);
  }

  /**
   * Shorthand with event zone "UTC" and no start or end; both lists are raw JSON arrays such as
   * "[]".
   */
  private static String body(String added, String removed) {
    return body("UTC", null, null, added, removed);
  }

  /**
   * Assembles the JSON by concatenation without escaping, so values must not contain quotes or
   * backslashes. The attendee lists are inserted as raw JSON, and splitFrom and sendInvitation
   * true are fixed.
   */
  private static String body(String eventTimeZone,
                             String start,
                             String end,
                             String addedAttendees,
                             String removedAttendees) {
    // a null value leaves its field out of the event
    String event = "\"event\": {\"summary\": \"summary\""
        + field("timeZoneId", eventTimeZone)
        + field("start", start)
        + field("end", end)
        + "}";
    // Example: body("[]", "[]") yields an event with summary and zone UTC, two empty attendee
    // arrays, the fixed splitFrom and sendInvitation true.
    return "{"
        + event
        + ", \"addedAttendees\": " + addedAttendees
        + ", \"removedAttendees\": " + removedAttendees
        + ", \"splitFrom\": \"2026-10-05T09:00:00.000Z\", \"sendInvitation\": true}";
  }

  /**
   * Returns a leading-comma pair so it can follow the summary; for example field("start", "10:00")
   * gives , "start": "10:00", while a null value gives "" and the field is absent rather than
   * null.
   */
  private static String field(String name, String value) {
    return value == null ? "" : ", \"" + name + "\": \"" + value + "\"";
  }

  /**
   * Example: attendee("7", null, null) gives {"id": 0, "identity": {"id": "7", "providerId": null,
   * "remoteId": null}}; the attendee's own id is always 0.
   */
  private static String attendee(String id, String providerId, String remoteId) {
    return "{\"id\": 0, \"identity\": {" + String.join(", ", List.of("\"id\": " + quoted(id),
                                                                     "\"providerId\": " + quoted(providerId),
                                                                     "\"remoteId\": " + quoted(remoteId)))
        + "}}";
  }

  /**
   * Writes null as a bare JSON null literal, and any other value in quotes without escaping.
   */
  private static String quoted(String value) {
    return value == null ? "null" : "\"" + value + "\"";
  }

  /**
   * verify defaults to exactly one call, so a test using this fails if splitEvent ran zero times
   * or more than once; getValue then returns that call's EventSplit.
   */
  private EventSplit capturedSplit() throws Exception {
    ArgumentCaptor<EventSplit> split = ArgumentCaptor.forClass(EventSplit.class);
    verify(agendaEventService).splitEvent(eq(EVENT_ID),
                                          split.capture(),
                                          any(),
                                          anyBoolean(),
                                          anyBoolean(),
                                          anyLong());
    return split.getValue();
  }

}
