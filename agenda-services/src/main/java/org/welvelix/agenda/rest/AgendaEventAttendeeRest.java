package org.welvelix.agenda.rest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import org.welvelix.agenda.model.EventAttendeesExport;
import org.welvelix.agenda.service.AgendaEventAttendeeService;
import org.welvelix.agenda.util.Utils;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * Exports the attendees of an event as a CSV file and finds the user behind an e-mail address typed
 * in the attendee drawer. Every answer depends on who asks, so none is cached.
 */
@RestController
@RequestMapping("/events")
public class AgendaEventAttendeeRest {

  private static final MediaType           CSV     = new MediaType("text", "csv", StandardCharsets.UTF_8);

  private static final String              INVALID = "agenda.export.invalid";

  private final AgendaEventAttendeeService attendeeService;

  private final IdentityManager            identityManager;

  public AgendaEventAttendeeRest(AgendaEventAttendeeService attendeeService, IdentityManager identityManager) {
    this.attendeeService = attendeeService;
    this.identityManager = identityManager;
  }

  /**
   * @param occurrenceId a date of a series, as an ISO date-time with its offset; none for the event
   *          itself or the next date of a series
   * @param timeZoneId the zone of the user, which dates the file; UTC when none
   * @return the CSV file as an attachment, or the code of the refusal
   */
  @GetMapping("/{eventId}/attendees/export")
  public ResponseEntity<Object> exportEventAttendees(HttpServletRequest request,
                                                     @PathVariable("eventId") long eventId,
                                                     @RequestParam(name = "occurrenceId", required = false) String occurrenceId,
                                                     @RequestParam(name = "timeZoneId", required = false) String timeZoneId) {
    ZonedDateTime date;
    ZoneId zone;
    try {
      date = occurrenceId == null ? null : ZonedDateTime.parse(occurrenceId).withZoneSameInstant(ZoneOffset.UTC);
      zone = timeZoneId == null ? ZoneOffset.UTC : ZoneId.of(timeZoneId);
    } catch (DateTimeException e) {
      return refusal(HttpStatus.BAD_REQUEST, INVALID);
    }
    String username = request.getRemoteUser();
    String language = Utils.getUserLanguage(username);
    Locale locale = StringUtils.isBlank(language) ? request.getLocale() : LocaleUtils.toLocale(language);
    EventAttendeesExport export;
    try {
      export = attendeeService.exportEventAttendees(eventId, date, getIdentityId(username), locale, zone);
    } catch (ObjectNotFoundException e) {
      return refusal(HttpStatus.NOT_FOUND, "agenda.export.eventNotFound");
    } catch (IllegalAccessException e) {
      return refusal(HttpStatus.FORBIDDEN, "agenda.export.forbidden");
    } catch (IllegalArgumentException e) {
      return refusal(HttpStatus.BAD_REQUEST, isCode(e.getMessage()) ? e.getMessage() : INVALID);
    }
    String fileName = export.fileName();
    return ResponseEntity.ok()
                         .cacheControl(noStore())
                         .contentType(CSV)
                         .header(HttpHeaders.CONTENT_DISPOSITION,
                                 "attachment; filename=\"" + fileName.replaceAll("[^\\x20-\\x7E]", "_") + "\"; filename*=UTF-8''"
                                     + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20"))
                         .body(export.content().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * @param email an e-mail address typed by the user
   * @return the user owning that address, no content when no user may be named by it
   */
  @GetMapping("/attendees/user")
  public ResponseEntity<Object> getUserByEmail(HttpServletRequest request,
                                               @RequestParam(name = "email", required = false) String email) {
    if (StringUtils.isBlank(email)) {
      return refusal(HttpStatus.BAD_REQUEST, "agenda.attendees.emailMandatory");
    }
    Identity user;
    try {
      user = attendeeService.getUserIdentityByEmail(email, getIdentityId(request.getRemoteUser()));
    } catch (IllegalStateException e) {
      return refusal(HttpStatus.SERVICE_UNAVAILABLE, "agenda.attendees.lookupFailed");
    }
    if (user == null) {
      return ResponseEntity.noContent().cacheControl(noStore()).build();
    }
    Profile profile = user.getProfile();
    Map<String, String> entity = new LinkedHashMap<>();
    entity.put("id", user.getId());
    entity.put("providerId", user.getProviderId());
    entity.put("remoteId", user.getRemoteId());
    entity.put("fullName", profile == null || StringUtils.isBlank(profile.getFullName()) ? user.getRemoteId() : profile.getFullName());
    entity.put("avatarUrl",
               profile == null || StringUtils.isBlank(profile.getAvatarUrl()) ? "/portal/rest/v1/social/users/" + user.getRemoteId()
                   + "/avatar" : profile.getAvatarUrl());
    return ResponseEntity.ok().cacheControl(noStore()).body(entity);
  }

  private long getIdentityId(String username) {
    return Long.parseLong(identityManager.getOrCreateUserIdentity(username).getId());
  }

  /**
   * @return whether the message is a label key, such as agenda.export.datePoll, rather than a text
   *         that may tell what the reader should not see
   */
  private static boolean isCode(String message) {
    return message != null && message.matches("agenda(\\.[A-Za-z]+)+");
  }

  private static ResponseEntity<Object> refusal(HttpStatus status, String code) {
    return ResponseEntity.status(status).cacheControl(noStore()).body(Map.of("message", code));
  }

  private static CacheControl noStore() {
    return CacheControl.noStore().cachePrivate();
  }
}
