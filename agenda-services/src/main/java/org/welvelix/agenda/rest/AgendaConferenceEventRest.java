package org.welvelix.agenda.rest;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.rest.model.ConferenceEventEntity;
import org.welvelix.agenda.service.AgendaConferenceEventService;
import org.welvelix.agenda.util.AgendaDateUtils;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * Tells a conference which event of the signed-in user it belongs to at a moment.
 */
@RestController
@RequestMapping("/events/conference")
public class AgendaConferenceEventRest {

  private final AgendaConferenceEventService conferenceEventService;

  private final IdentityManager              identityManager;

  public AgendaConferenceEventRest(AgendaConferenceEventService conferenceEventService, IdentityManager identityManager) {
    this.conferenceEventService = conferenceEventService;
    this.identityManager = identityManager;
  }

  /**
   * @param kind the conference provider type, such as jitsi
   * @param room the call identifier
   * @param moment the moment of the call, an ISO date-time with its offset or zone
   * @param grace the hours after an event's end during which the call still belongs to it
   * @return the event, or no content when the signed-in user can read none; never cached, since it depends on the
   *         reader
   */
  @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<ConferenceEventEntity> getConferenceEvent(HttpServletRequest request,
                                                                  @RequestParam("kind") String kind,
                                                                  @RequestParam("room") String room,
                                                                  @RequestParam("moment") String moment,
                                                                  @RequestParam(name = "grace", defaultValue = "12") int grace) {
    ZonedDateTime parsedMoment;
    try {
      parsedMoment = ZonedDateTime.parse(moment);
    } catch (DateTimeParseException e) {
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "agenda.conferenceEvent.invalidMoment");
    }
    long readerId = Long.parseLong(identityManager.getOrCreateUserIdentity(request.getRemoteUser()).getId());
    Event event;
    try {
      event = conferenceEventService.getConferenceEvent(kind, room, parsedMoment, grace, readerId);
    } catch (IllegalArgumentException e) {
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
    }
    if (event == null) {
      return ResponseEntity.noContent().cacheControl(CacheControl.noStore()).build();
    }
    return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(toEntity(event));
  }

  private static ConferenceEventEntity toEntity(Event event) {
    return new ConferenceEventEntity(event.getId(),
                                     event.getParentId(),
                                     event.getSummary(),
                                     AgendaDateUtils.toRFC3339Date(event.getStart(), ZoneOffset.UTC),
                                     AgendaDateUtils.toRFC3339Date(event.getEnd(), ZoneOffset.UTC),
                                     AgendaDateUtils.toRFC3339Date(NotificationUtils.getOccurrenceId(event, null), ZoneOffset.UTC),
                                     NotificationUtils.getEventURL(event, null));
  }
}
