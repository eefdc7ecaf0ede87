/*
 * Drives the attendee resource through MockMvc in standalone mode, with the attendee service, the
 * identity manager and Utils' static methods mocked. Each request runs as the remote user "alice",
 * whom setUp maps to identity 3 and the language "fr". The tests check how query parameters and
 * the request locale become service arguments, how the CSV export is framed as a download, and how
 * each service exception becomes a status with a message code. They also check how an e-mail
 * lookup becomes a user entity, an empty answer or an unavailable one. Wherever a test checks
 * Cache-Control, it expects "no-store, private", on success and refusal alike.
 */
package org.welvelix.agenda.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;

import org.welvelix.agenda.model.EventAttendeesExport;
import org.welvelix.agenda.service.AgendaEventAttendeeService;
import org.welvelix.agenda.util.Utils;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.springframework.http.HttpHeaders;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * Tests of the export of an event's attendees and of the lookup of a user by e-mail address.
 */
class AgendaEventAttendeeRestTest {

  /**
   * A file name with accented letters, an apostrophe and spaces. The expected Content-Disposition
   * keeps a plain filename with each non-ASCII letter replaced by an underscore. It also adds
   * filename* with the UTF-8 bytes percent-encoded, so é becomes %C3%A9, a space %20 and the
   * apostrophe %27.
   */
  private static final String                    FILE_NAME  = "20261020_Réunion d'équipe_participants list.csv";

  /**
   * Starts with the Unicode byte order mark and ends each line with CRLF. The response bytes must
   * equal this text's UTF-8 encoding, mark included.
   */
  private static final String                    CONTENT    = "\uFEFF\"Nom\",\"Réponse\"\r\n" + "\"Jane Doe\",\"Oui\"\r\n";

  /**
   * Must reach the service as the asking user's id. It is set on alice as the string "3".
   */
  private static final long                      ALICE_ID   = 3L;

  private AgendaEventAttendeeService             service;

  /**
   * Opened without real methods, so any Utils method not stubbed returns its type's default.
   */
  private MockedStatic<Utils>                    utils;

  private MockMvc                                mockMvc;

  @BeforeEach
  void setUp() {
    service = mock(AgendaEventAttendeeService.class);
    IdentityManager identityManager = mock(IdentityManager.class);
    // A real Identity rather than a mock, so its provider, remote id and id are plain values.
    Identity alice = new Identity("organization", "alice");
    alice.setId(String.valueOf(ALICE_ID));
    when(identityManager.getOrCreateUserIdentity("alice")).thenReturn(alice);
    utils = mockStatic(Utils.class);
    // Alice's stored language. The first test sets no request locale and still expects
    // Locale.FRENCH, so this language wins over the request's own locale.
    utils.when(() -> Utils.getUserLanguage("alice")).thenReturn("fr");
    // Standalone setup registers only this controller and no security filters. The user therefore
    // comes solely from the remote user set by as().
    mockMvc = MockMvcBuilders.standaloneSetup(new AgendaEventAttendeeRest(service, identityManager)).build();
  }

  @AfterEach
  void tearDown() {
    utils.close();
  }

  @Test
  void theFileIsServedAsAnUncachedCsvAttachment() throws Exception {
    // occurrenceId 09:00+02:00 must arrive as the same instant in UTC, 07:00Z. The zone name must
    // arrive parsed as Europe/Paris and the language as French from setUp.
    when(service.exportEventAttendees(12,
                                      ZonedDateTime.of(2026, 10, 21, 7, 0, 0, 0, ZoneOffset.UTC),
                                      ALICE_ID,
                                      Locale.FRENCH,
                                      ZoneId.of("Europe/Paris"))).thenReturn(new EventAttendeesExport(FILE_NAME, CONTENT));

    MvcResult result = mockMvc
                              .perform(as("alice",
                                          get("/events/12/attendees/export").param("occurrenceId",
                                                                                   "2026-10-21T09:00:00+02:00")
                                                                            .param("timeZoneId", "Europe/Paris")))
                              .andExpect(status().isOk())
                              .andExpect(header().string(HttpHeaders.CONTENT_TYPE, "text/csv;charset=UTF-8"))
                              .andExpect(header().string(HttpHeaders.CACHE_CONTROL, "no-store, private"))
                              .andExpect(header().string(HttpHeaders.CONTENT_DISPOSITION,
                                                         "attachment; filename=\"20261020_R_union d'_quipe_participants list.csv\"; filename*=UTF-8''20261020_R%C3%A9union%20d%27%C3%A9quipe_participants%20list.csv"))
                              .andReturn();

    // Compared as bytes so that the byte order mark and the CRLF line ends are checked exactly.
    assertArrayEquals(CONTENT.getBytes(StandardCharsets.UTF_8), result.getResponse().getContentAsByteArray());
  }

  @Test
  void withoutDateZoneOrLanguageTheDefaultsApply() throws Exception {
    // An empty stored language leaves the request locale to decide.
    utils.when(() -> Utils.getUserLanguage("alice")).thenReturn("");
    // Without occurrenceId the date is null, without timeZoneId the zone is UTC, and the locale is
    // German, taken from the request.
    when(service.exportEventAttendees(eq(12L), isNull(), eq(ALICE_ID), eq(Locale.GERMAN), eq(ZoneOffset.UTC)))
                                                                                                              .thenReturn(new EventAttendeesExport(FILE_NAME,
                                                                                                                                                   CONTENT));

    mockMvc.perform(as("alice", get("/events/12/attendees/export").locale(Locale.GERMAN))).andExpect(status().isOk());

    // verify defaults to exactly one call, so the export must reach the service once with these
    // defaults.
    verify(service).exportEventAttendees(eq(12L), isNull(), eq(ALICE_ID), eq(Locale.GERMAN), eq(ZoneOffset.UTC));
  }

  @Test
  void eachRefusalAnswersItsStatusAndCode() throws Exception {
    // The event id in the path picks the exception. ObjectNotFoundException must become 404 with
    // eventNotFound, and its own text "gone" is not served.
    when(service.exportEventAttendees(eq(404L), any(), anyLong(), any(), any())).thenThrow(new ObjectNotFoundException("gone"));
    // IllegalAccessException must become 403 with the forbidden code, not its text "no".
    when(service.exportEventAttendees(eq(403L), any(), anyLong(), any(), any())).thenThrow(new IllegalAccessException("no"));
    // A reason code thrown by the service is passed on as the message.
    when(service.exportEventAttendees(eq(400L), any(), anyLong(), any(), any())).thenThrow(new IllegalArgumentException("agenda.export.datePoll"));

    // Refusals carry the same no-store header as successes.
    mockMvc.perform(as("alice", get("/events/404/attendees/export"))).andExpect(status().isNotFound())
           .andExpect(header().string(HttpHeaders.CACHE_CONTROL, "no-store, private"))
           .andExpect(jsonPath("$.message").value("agenda.export.eventNotFound"));
    mockMvc.perform(as("alice", get("/events/403/attendees/export"))).andExpect(status().isForbidden())
           .andExpect(header().string(HttpHeaders.CACHE_CONTROL, "no-store, private"))
           .andExpect(jsonPath("$.message").value("agenda.export.forbidden"));
    mockMvc.perform(as("alice", get("/events/400/attendees/export"))).andExpect(status().isBadRequest())
           .andExpect(header().string(HttpHeaders.CACHE_CONTROL, "no-store, private"))
           .andExpect(jsonPath("$.message").value("agenda.export.datePoll"));
  }

  @Test
  void anUncodedRefusalNeverEchoesItsText() throws Exception {
    // An IllegalArgumentException without a reason code carries an internal message that must not
    // reach the reader.
    when(service.exportEventAttendees(eq(12L), any(), anyLong(), any(), any())).thenThrow(new IllegalArgumentException("Text '/internal/path' could not be parsed"));

    mockMvc.perform(as("alice", get("/events/12/attendees/export"))).andExpect(status().isBadRequest())
           .andExpect(jsonPath("$.message").value("agenda.export.invalid"));
  }

  @Test
  void anUnreadableDateOrZoneIsRefusedFirst() throws Exception {
    // An unparsable occurrenceId and an unknown zone id are both answered with the generic invalid
    // code.
    mockMvc.perform(as("alice", get("/events/12/attendees/export").param("occurrenceId", "tomorrow")))
           .andExpect(status().isBadRequest())
           .andExpect(jsonPath("$.message").value("agenda.export.invalid"));
    mockMvc.perform(as("alice", get("/events/12/attendees/export").param("timeZoneId", "Mars/Olympus_Mons")))
           .andExpect(status().isBadRequest())
           .andExpect(jsonPath("$.message").value("agenda.export.invalid"));
    // Proves both checks run before the service is called.
    verify(service, never()).exportEventAttendees(anyLong(), any(), anyLong(), any(), any());
  }

  @Test
  void theUserOfAnAddressIsServedAsTheDrawerAddsThem() throws Exception {
    // Identity with a profile. The expected JSON takes id, providerId and remoteId from the
    // identity, and fullName and avatarUrl from the profile.
    Identity jane = new Identity("organization", "jane");
    jane.setId("11");
    Profile profile = new Profile(jane);
    profile.setProperty("fullName", "Jane Doe");
    profile.setAvatarUrl("/portal/rest/v1/social/users/jane/avatar?lastModified=7");
    jane.setProfile(profile);
    // The lookup is scoped by the asking user's id, ALICE_ID, and receives the address exactly as
    // sent, letter case included.
    when(service.getUserIdentityByEmail("Jane.Doe@example.com", ALICE_ID)).thenReturn(jane);

    mockMvc.perform(as("alice", get("/events/attendees/user").param("email", "Jane.Doe@example.com")))
           .andExpect(status().isOk())
           // A member's address becomes somebody's name, so the answer depends on who is asking.
           .andExpect(header().string(HttpHeaders.CACHE_CONTROL, "no-store, private"))
           .andExpect(jsonPath("$.id").value("11"))
           .andExpect(jsonPath("$.providerId").value("organization"))
           .andExpect(jsonPath("$.remoteId").value("jane"))
           .andExpect(jsonPath("$.fullName").value("Jane Doe"))
           .andExpect(jsonPath("$.avatarUrl").value("/portal/rest/v1/social/users/jane/avatar?lastModified=7"));
  }

  @Test
  void aUserWithNoNameOrAvatarIsServedWithTheUsernameAndItsAvatar() throws Exception {
    // Without a profile, the username and the default avatar are served.
    Identity john = new Identity("organization", "john");
    // No profile is set. The expected fullName falls back to the remote id "john", and the avatar
    // path is built from it with no lastModified parameter.
    john.setId("12");
    when(service.getUserIdentityByEmail("john@example.com", ALICE_ID)).thenReturn(john);

    mockMvc.perform(as("alice", get("/events/attendees/user").param("email", "john@example.com")))
           .andExpect(status().isOk())
           .andExpect(jsonPath("$.fullName").value("john"))
           .andExpect(jsonPath("$.avatarUrl").value("/portal/rest/v1/social/users/john/avatar"));
  }

  @Test
  void anAddressOfNoUserIsAnsweredWithNoContent() throws Exception {
    // Not every address belongs to a member; that is no error.
    mockMvc.perform(as("alice", get("/events/attendees/user").param("email", "someone@outside.org")))
           .andExpect(status().isNoContent())
           .andExpect(header().string(HttpHeaders.CACHE_CONTROL, "no-store, private"));
    // The unstubbed mock returned null for this address, which must become 204 with no body.
    verify(service).getUserIdentityByEmail("someone@outside.org", ALICE_ID);
  }

  @Test
  void aDirectoryThatCannotBeReadAnswersUnavailable() throws Exception {
    // A failing lookup is told apart from an address of no user.
    when(service.getUserIdentityByEmail("jane@example.com", ALICE_ID)).thenThrow(new IllegalStateException("directory down"));

    // An IllegalStateException from the lookup must become 503 with lookupFailed, whereas a null
    // result gives 204.
    mockMvc.perform(as("alice", get("/events/attendees/user").param("email", "jane@example.com")))
           .andExpect(status().isServiceUnavailable())
           .andExpect(header().string(HttpHeaders.CACHE_CONTROL, "no-store, private"))
           .andExpect(jsonPath("$.message").value("agenda.attendees.lookupFailed"));
  }

  @Test
  void aLookupWithNoAddressIsABadRequest() throws Exception {
    // A missing address is refused with the emailMandatory code.
    mockMvc.perform(as("alice", get("/events/attendees/user"))).andExpect(status().isBadRequest())
           .andExpect(header().string(HttpHeaders.CACHE_CONTROL, "no-store, private"))
           .andExpect(jsonPath("$.message").value("agenda.attendees.emailMandatory"));
    // An address of only a space is refused the same way, so blank values count as missing.
    mockMvc.perform(as("alice", get("/events/attendees/user").param("email", " "))).andExpect(status().isBadRequest())
           .andExpect(jsonPath("$.message").value("agenda.attendees.emailMandatory"));
    // Proves both refusals happen before any lookup.
    verify(service, never()).getUserIdentityByEmail(any(), anyLong());
  }

  /**
   * Runs the request as the given user.
   */
  private MockHttpServletRequestBuilder as(String user, MockHttpServletRequestBuilder request) {
    // The post-processor sets the remote user on the built request. Only "alice" resolves to an
    // identity in setUp, so another name would get null from the identity manager mock.
    return request.with(r -> {
      r.setRemoteUser(user);
      return r;
    });
  }

}
