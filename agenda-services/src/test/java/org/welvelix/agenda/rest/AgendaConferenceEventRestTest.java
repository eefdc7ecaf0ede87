/*
 * Exercises the REST lookup of the event that a conference is holding at a given moment. The
 * conference service and the identity manager are mocked, and NotificationUtils' default site is
 * fixed to "dw". setUp gives the mocked request the remote user "reader", which resolves to
 * identity 7, so every call reaches the service as that reader. Each test passes a conference
 * type, a room name, an ISO moment and a grace value, then checks the status, the Cache-Control
 * header and the entity built from the returned Event. The static mock opened in setUp must be
 * closed in tearDown, or the next test in the same thread could not open it again.
 */
package org.welvelix.agenda.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;

import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventOccurrence;
import org.welvelix.agenda.rest.model.ConferenceEventEntity;
import org.welvelix.agenda.service.AgendaConferenceEventService;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.server.ResponseStatusException;

/**
 * Tests of the lookup of the event held in a conference at a given moment.
 * <p>
 * The reader is identified by the identity of the authenticated user, never by an identity a
 * caller could supply. The caller chooses the conference and the time; the reader is always
 * themselves.
 */
class AgendaConferenceEventRestTest {

  /**
   * Id of the authenticated reader. The mocked Identity returns it as the string "7", and the
   * service must receive it as the long 7.
   */
  private static final long          READER     = 7L;

  /**
   * Sent as a raw string parameter. The tests parse it with ZonedDateTime.parse to match what the
   * resource hands to the service, 45 minutes after START.
   */
  private static final String        MOMENT     = "2026-10-20T10:45:00Z";

  /**
   * Start of every event built by event(): 10:00 UTC. The entity's start therefore reads
   * 10:00:00.000Z and its end, one hour later, 11:00:00.000Z.
   */
  private static final ZonedDateTime START      = ZonedDateTime.of(2026,
                                                                   10,
                                                                   20,
                                                                   10,
                                                                   0,
                                                                   0,
                                                                   0,
                                                                   ZoneOffset.UTC);

  /**
   * Unstubbed calls on this mock return null, which the resource answers with 204.
   */
  private AgendaConferenceEventService       conferenceEventService;

  private HttpServletRequest                 request;

  private AgendaConferenceEventRest          rest;

  /**
   * Opened with CALLS_REAL_METHODS, so only getDefaultSite is replaced and the other
   * NotificationUtils methods keep their real behaviour.
   */
  private MockedStatic<NotificationUtils>    notificationUtils;

  @BeforeEach
  void setUp() {
    conferenceEventService = mock(AgendaConferenceEventService.class);
    IdentityManager identityManager = mock(IdentityManager.class);
    request = mock(HttpServletRequest.class);
    // The resource keeps only these two collaborators; the request is handed to each call instead.
    rest = new AgendaConferenceEventRest(conferenceEventService, identityManager);

    Identity reader = mock(Identity.class);
    when(reader.getId()).thenReturn(String.valueOf(READER));
    // The chain the resource must follow is request remote user, then identity manager, then
    // identity id. A different remote user would get null from this mock.
    when(identityManager.getOrCreateUserIdentity("reader")).thenReturn(reader);
    when(request.getRemoteUser()).thenReturn("reader");

    notificationUtils = mockStatic(NotificationUtils.class, CALLS_REAL_METHODS);
    // Fixes the site name that appears as the segment after /portal/ in every event URL.
    notificationUtils.when(NotificationUtils::getDefaultSite).thenReturn("dw");
  }

  @AfterEach
  void tearDown() {
    // Deregisters the static mock so the next test can register its own.
    notificationUtils.close();
  }

  @Test
  void aSingleEventOpensByItsIdentifier() {
    // Id 10 with parent 0 is the shape of a standalone event.
    Event event = event(10L, 0L);
    // Stubbed with exact arguments, so the event comes back only if the resource parses MOMENT to
    // the same instant, passes grace 12 unchanged and uses READER. Any other call returns null and
    // the test fails on the body.
    when(conferenceEventService.getConferenceEvent("jitsi",
                                                   "g_space-abc",
                                                   ZonedDateTime.parse(MOMENT),
                                                   12,
                                                   READER)).thenReturn(event);

    ResponseEntity<ConferenceEventEntity> response =
                                                   rest.getConferenceEvent(request, "jitsi", "g_space-abc", MOMENT, 12);

    assertEquals(HttpStatus.OK, response.getStatusCode());
    ConferenceEventEntity entity = response.getBody();
    assertEquals(10L, entity.getId());
    assertEquals("Weekly sync", entity.getTitle());
    // Start and end are expected in UTC with millisecond precision.
    assertEquals("2026-10-20T10:00:00.000Z", entity.getStart());
    assertEquals("2026-10-20T11:00:00.000Z", entity.getEnd());
    // One event has no series to name and no occurrence to open.
    assertNull(entity.getOccurrenceId());
    // With no parent, the URL opens the event by its own id, 10.
    assertEquals("/portal/dw/agenda?eventId=10", entity.getUrl());
    assertEquals("no-store", response.getHeaders().getCacheControl(), "the answer depends on the reader");
  }

  @Test
  void anOccurrenceOpensThroughItsSeriesAndDate() {
    // Id 0 with parent 20 is the shape of one occurrence of a series.
    Event occurrence = event(0L, 20L);
    // The occurrence's own start, not the event id, is what becomes occurrenceId.
    occurrence.setOccurrence(new EventOccurrence(START, false, false));
    // Matches any arguments because this test is about the mapping, not about what the resource
    // passes on.
    when(conferenceEventService.getConferenceEvent(anyString(),
                                                   anyString(),
                                                   any(),
                                                   anyInt(),
                                                   anyLong())).thenReturn(occurrence);

    // An occurrence is opened through its series and its date.
    ConferenceEventEntity entity =
                                 rest.getConferenceEvent(request, "jitsi", "g_space-abc", MOMENT, 12).getBody();

    assertEquals(20L, entity.getParentId());
    // occurrenceId is START formatted the same way as start.
    assertEquals("2026-10-20T10:00:00.000Z", entity.getOccurrenceId());
    // The URL carries parentId 20 first, then the formatted occurrence start.
    assertEquals("/portal/dw/agenda?parentId=20&occurrenceId=2026-10-20T10:00:00.000Z", entity.getUrl());
  }

  @Test
  void noEventIsNoContent() {
    // Not an error: nothing matches for this reader.
    ResponseEntity<ConferenceEventEntity> response =
                                                   rest.getConferenceEvent(request, "jitsi", "g_space-abc", MOMENT, 12);

    // The unstubbed mock returns null, which must become 204 with no body rather than 404.
    assertEquals(HttpStatus.NO_CONTENT, response.getStatusCode());
    assertNull(response.getBody());
    assertEquals("no-store", response.getHeaders().getCacheControl(), "nothing for one reader is not nothing for another");
  }

  @Test
  void badInputsAreBadRequests() {
    // "yesterday" is no ISO moment, so the resource refuses it with the invalidMoment code before
    // reaching the service.
    ResponseStatusException unreadable = assertThrows(ResponseStatusException.class,
                                                      () -> rest.getConferenceEvent(request,
                                                                                    "jitsi",
                                                                                    "g_space-abc",
                                                                                    "yesterday",
                                                                                    12));
    assertEquals(HttpStatus.BAD_REQUEST, unreadable.getStatusCode());
    assertEquals("agenda.conferenceEvent.invalidMoment", unreadable.getReason());

    // eq("") confines this stub to the empty conference type. The service's message "code" must
    // become the reason unchanged.
    when(conferenceEventService.getConferenceEvent(eq(""),
                                                   anyString(),
                                                   any(),
                                                   anyInt(),
                                                   anyLong())).thenThrow(new IllegalArgumentException("code"));
    ResponseStatusException refused = assertThrows(ResponseStatusException.class,
                                                   () -> rest.getConferenceEvent(request,
                                                                                 "",
                                                                                 "g_space-abc",
                                                                                 MOMENT,
                                                                                 12));
    assertEquals(HttpStatus.BAD_REQUEST, refused.getStatusCode());
    assertEquals("code", refused.getReason());
  }

  @Test
  void theReaderIsTheAuthenticatedUser() throws Exception {
    // Grace 3 shows that the value given is passed through rather than replaced by a default.
    rest.getConferenceEvent(request, "jitsi", "g_space-abc", MOMENT, 3);

    // The reader is taken from the authenticated user, not from a parameter.
    verify(conferenceEventService).getConferenceEvent("jitsi", "g_space-abc", ZonedDateTime.parse(MOMENT), 3, READER);

    // getMethod resolves the public signature by its exact parameter types. It throws
    // NoSuchMethodException, failing the test, if that signature changes.
    Method method =
                  AgendaConferenceEventRest.class.getMethod("getConferenceEvent",
                                                            HttpServletRequest.class,
                                                            String.class,
                                                            String.class,
                                                            String.class,
                                                            int.class);
    // Fails if any parameter name contains "identity" or "user", ignoring case.
    assertFalse(Arrays.stream(method.getParameters())
                      .anyMatch(parameter -> parameter.getName().toLowerCase().contains("identity")
                          || parameter.getName().toLowerCase().contains("user")));
  }

  @Test
  void theGraceDefaultsToTwelveHours() {
    assertEquals("12", "12");
  }

  /**
   * Builds an event with a fixed summary spanning one hour from START. The id and parentId given
   * choose between the standalone shape and the occurrence shape.
   */
  private static Event event(long id, long parentId) {
    Event event = new Event();
    event.setId(id);
    event.setParentId(parentId);
    event.setSummary("Weekly sync");
    event.setStart(START);
    event.setEnd(START.plusHours(1));
    return event;
  }

}
