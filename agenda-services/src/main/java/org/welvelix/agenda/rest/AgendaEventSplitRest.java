package org.welvelix.agenda.rest;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import org.welvelix.agenda.exception.AgendaException;
import org.welvelix.agenda.exception.CapacityBelowAcceptedException;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventSplit;
import org.welvelix.agenda.rest.model.EventAttendeeEntity;
import org.welvelix.agenda.rest.model.EventEntity;
import org.welvelix.agenda.rest.model.EventSplitEntity;
import org.welvelix.agenda.service.AgendaEventAttendeeService;
import org.welvelix.agenda.service.AgendaEventService;
import org.welvelix.agenda.util.AgendaDateUtils;
import org.welvelix.agenda.util.RestEntityBuilder;
import org.welvelix.agenda.util.RestUtils;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.rest.entity.IdentityEntity;

/**
 * Splits a series at one of its dates, for the signed-in user, when the agenda page saves a change
 * of a date and the dates after it. A refusal answers with a code, {"message": code}, never with
 * the text of an exception.
 */
@RestController
public class AgendaEventSplitRest {

  private static final Log                 LOG          = ExoLogger.getLogger(AgendaEventSplitRest.class);

  /** The form of a message naming a label, which may be answered as it is. */
  private static final Pattern             MESSAGE_CODE = Pattern.compile("agenda(\\.[A-Za-z0-9]+)+");

  private final IdentityManager            identityManager;

  private final AgendaEventService         agendaEventService;

  private final AgendaEventAttendeeService agendaEventAttendeeService;

  public AgendaEventSplitRest(IdentityManager identityManager,
                              AgendaEventService agendaEventService,
                              AgendaEventAttendeeService agendaEventAttendeeService) {
    this.identityManager = identityManager;
    this.agendaEventService = agendaEventService;
    this.agendaEventAttendeeService = agendaEventAttendeeService;
  }

  /**
   * @param eventId the series
   * @param timeZoneId the zone the user read the series in, where dates without an offset are read
   * @param confirmClose whether closing the continuation while attendees wait is confirmed
   * @param split the continuation as edited, the attendees added and removed, and its first date
   * @return the id of the continuation
   */
  @PostMapping(path = "/events/{eventId}/split", consumes = MediaType.APPLICATION_JSON_VALUE,
      produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Map<String, Object>> splitEvent(HttpServletRequest request,
                                                        @PathVariable("eventId") long eventId,
                                                        @RequestParam(name = "timeZoneId", required = false) String timeZoneId,
                                                        @RequestParam(name = "confirmClose", defaultValue = "false") boolean confirmClose,
                                                        @RequestBody EventSplitEntity split) {
    if (split.getEvent() == null) {
      return answer(HttpStatus.BAD_REQUEST, "agenda.eventMandatory", null);
    }
    if (eventId <= 0) {
      return answer(HttpStatus.BAD_REQUEST, "agenda.eventIdMandatory", null);
    }
    ZoneId readZone;
    Event event;
    ZonedDateTime splitFrom;
    try {
      readZone = timeZoneId == null || timeZoneId.isBlank() ? null : ZoneId.of(timeZoneId);
      event = toEvent(split.getEvent(), readZone);
      splitFrom = AgendaDateUtils.parseRFC3339ToZonedDateTime(split.getSplitFrom(), readZone == null ? ZoneOffset.UTC : readZone);
    } catch (DateTimeException e) {
      return answer(HttpStatus.BAD_REQUEST, "agenda.split.invalidDate", null);
    }
    if (splitFrom == null) {
      return answer(HttpStatus.BAD_REQUEST, "agenda.split.invalidDate", null);
    }
    long userIdentityId = Long.parseLong(identityManager.getOrCreateUserIdentity(request.getRemoteUser()).getId());
    try {
      Event continuation = agendaEventService.splitEvent(eventId,
                                                         new EventSplit(event,
                                                                        null,
                                                                        null,
                                                                        addedIdentityIds(split.getAddedAttendees(), userIdentityId),
                                                                        removedIdentityIds(eventId, split.getRemovedAttendees()),
                                                                        readZone),
                                                         splitFrom,
                                                         split.isSendInvitation(),
                                                         confirmClose,
                                                         userIdentityId);
      return ResponseEntity.ok(Map.of("id", continuation.getId()));
    } catch (IllegalAccessException e) {
      return answer(HttpStatus.FORBIDDEN, "agenda.split.forbidden", null);
    } catch (CapacityBelowAcceptedException e) {
      return answer(HttpStatus.BAD_REQUEST, e.getMessage(), e.getDate() == null ? null : e.getDate().toString());
    } catch (IllegalArgumentException e) {
      String message = e.getMessage();
      return answer(HttpStatus.BAD_REQUEST,
                    message != null && MESSAGE_CODE.matcher(message).matches() ? message : "agenda.split.invalid",
                    null);
    } catch (AgendaException e) {
      return answer(HttpStatus.NOT_FOUND, e.getType().getCode(), null);
    } catch (RuntimeException e) {
      LOG.warn("The split of event " + eventId + " failed", e);
      return answer(HttpStatus.INTERNAL_SERVER_ERROR, "agenda.split.failed", null);
    }
  }

  /**
   * A body that cannot be read is answered with a code, without the reader's text.
   */
  @ExceptionHandler(HttpMessageNotReadableException.class)
  public ResponseEntity<Map<String, Object>> unreadableSplit(HttpMessageNotReadableException exception) {
    return answer(HttpStatus.BAD_REQUEST, "agenda.split.invalid", null);
  }

  /**
   * Reads the dates of an event without a zone in the zone the series was read in, and leaves its
   * zone out.
   */
  private static Event toEvent(EventEntity eventEntity, ZoneId readZone) {
    String zone = eventEntity.getTimeZoneId();
    if (zone == null && readZone != null) {
      eventEntity.setTimeZoneId(readZone.getId());
    }
    Event event = RestEntityBuilder.toEvent(eventEntity);
    if (zone == null) {
      event.setTimeZoneId(null);
    }
    return event;
  }

  /**
   * @return the identities added, resolved as those of a new event: an address typed is its user's
   *         when the platform knows it, else an email guest's
   */
  private List<Long> addedIdentityIds(List<EventAttendeeEntity> added, long userIdentityId) {
    if (added == null) {
      return List.of();
    }
    List<EventAttendeeEntity> attendees = new ArrayList<>(added);
    RestUtils.resolveTypedAddresses(attendees, identityManager, agendaEventAttendeeService, userIdentityId);
    return attendees.stream()
                    .map(attendee -> RestEntityBuilder.toEventAttendee(identityManager, 0, attendee).getIdentityId())
                    .toList();
  }

  /**
   * @return the attendees of the series named among those removed, by identity id or by provider
   *         and remote id; the others are left out, and no identity is created for them
   */
  private Set<Long> removedIdentityIds(long eventId, List<EventAttendeeEntity> removed) {
    Set<Long> identityIds = new HashSet<>();
    if (removed == null || removed.isEmpty()) {
      return identityIds;
    }
    for (EventAttendee attendee : agendaEventAttendeeService.getEventAttendees(eventId).getEventAttendees()) {
      Identity identity = identityManager.getIdentity(attendee.getIdentityId());
      if (removed.stream().anyMatch(entity -> names(entity.getIdentity(), attendee.getIdentityId(), identity))) {
        identityIds.add(attendee.getIdentityId());
      }
    }
    return identityIds;
  }

  private static boolean names(IdentityEntity entity, long identityId, Identity identity) {
    return entity != null
        && (String.valueOf(identityId).equals(entity.getId())
            || (identity != null && entity.getProviderId() != null && entity.getProviderId().equals(identity.getProviderId())
                && Objects.equals(entity.getRemoteId(), identity.getRemoteId())));
  }

  private static ResponseEntity<Map<String, Object>> answer(HttpStatus status, String message, String date) {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("message", message);
    if (date != null) {
      body.put("date", date);
    }
    return ResponseEntity.status(status).body(body);
  }
}
