/*
 * Serves the agenda page's reads and writes of events as JSON, for the user of the current
 * request. Each of the five endpoints passes its work to answer as a Call lambda. answer sends the
 * returned EventEntity with 200, or maps a thrown exception to a status. Inside the lambda the
 * zone comes from timeZoneId (UTC when absent), the caller's identity id comes from RestUtils, and
 * one AgendaEventService method does the work. eventEntity then builds the answer through
 * RestUtils.getEventEntity with every stored service. Writes that carry attendees resolve typed
 * addresses first, and the fields hold only services, so requests share no state.
 */
package org.welvelix.agenda.rest;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.welvelix.agenda.exception.CapacityBelowAcceptedException;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.rest.model.CapacityErrorEntity;
import org.welvelix.agenda.rest.model.EventEntity;
import org.welvelix.agenda.service.AgendaCalendarService;
import org.welvelix.agenda.service.AgendaEventAttendeeService;
import org.welvelix.agenda.service.AgendaEventConferenceService;
import org.welvelix.agenda.service.AgendaEventDatePollService;
import org.welvelix.agenda.service.AgendaEventReminderService;
import org.welvelix.agenda.service.AgendaEventService;
import org.welvelix.agenda.service.AgendaRemoteEventService;
import org.welvelix.agenda.util.AgendaDateUtils;
import org.welvelix.agenda.util.RestEntityBuilder;
import org.welvelix.agenda.util.RestUtils;
import org.welvelix.agenda.util.Utils;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.container.PortalContainer;
import org.welvelix.portal.config.UserPortalConfigService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * The events of the agenda page, for the user of the current request. A refused write answers 400
 * with the code of the refusal.
 */
@Path("/v1/agenda/events")
@Produces(MediaType.APPLICATION_JSON)
public class AgendaEventRest {

  /**
   * Used only by answer, to record failures that have no status of their own.
   */
  private static final Log                   LOG = ExoLogger.getLogger(AgendaEventRest.class);

  private final IdentityManager              identityManager;

  /**
   * This service and the four after it are used only to build answers, through
   * RestUtils.getEventEntity.
   */
  private final AgendaCalendarService        agendaCalendarService;

  private final AgendaEventService           agendaEventService;

  private final AgendaEventConferenceService agendaEventConferenceService;

  private final AgendaRemoteEventService     agendaRemoteEventService;

  private final AgendaEventDatePollService   agendaEventDatePollService;

  private final AgendaEventReminderService   agendaEventReminderService;

  private final AgendaEventAttendeeService   agendaEventAttendeeService;

  /**
   * The site configuration service and the container are taken as the platform hands them to its
   * resources; no call here needs them.
   */
  public AgendaEventRest(IdentityManager identityManager,
                         UserPortalConfigService userPortalConfigService,
                         AgendaCalendarService agendaCalendarService,
                         AgendaEventService agendaEventService,
                         AgendaEventConferenceService agendaEventConferenceService,
                         AgendaRemoteEventService agendaRemoteEventService,
                         AgendaEventDatePollService agendaEventDatePollService,
                         AgendaEventReminderService agendaEventReminderService,
                         AgendaEventAttendeeService agendaEventAttendeeService,
                         PortalContainer container) {
    // Only the services used by the calls are kept; the site configuration service and the
    // container are dropped here.
    this.identityManager = identityManager;
    this.agendaCalendarService = agendaCalendarService;
    this.agendaEventService = agendaEventService;
    this.agendaEventConferenceService = agendaEventConferenceService;
    this.agendaRemoteEventService = agendaRemoteEventService;
    this.agendaEventDatePollService = agendaEventDatePollService;
    this.agendaEventReminderService = agendaEventReminderService;
    this.agendaEventAttendeeService = agendaEventAttendeeService;
  }

  /**
   * @param firstOccurrence whether a series is read as its next date
   */
  @GET
  @Path("{eventId}")
  public Response getEventById(@PathParam("eventId") long eventId,
                               @QueryParam("expand") String expand,
                               @QueryParam("timeZoneId") String timeZoneId,
                               @QueryParam("firstOccurrence") boolean firstOccurrence) {
    return answer(() -> {
      ZoneId zone = zone(timeZoneId);
      long userIdentityId = RestUtils.getCurrentUserIdentityId(identityManager);
      Event event = agendaEventService.getEventById(eventId, zone, userIdentityId);
      // A missing event becomes ObjectNotFoundException so that answer sends 404, the same status
      // a missing id gets from the service itself.
      if (event == null) {
        throw new ObjectNotFoundException("No event with id " + eventId);
      }
      ZonedDateTime occurrenceId = null;
      // A single event, or a request without firstOccurrence, is answered as stored, with no
      // occurrence id.
      if (firstOccurrence && event.getRecurrence() != null) {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        // The predicate compares a date's end, not its start, so a date already begun but not over
        // is accepted: with now at 10:30 UTC, a date from 10:00 to 11:00 qualifies.
        Event next = Utils.findDate(event, null, null, date -> date.getEnd().isAfter(now));
        // When no date of the series qualifies, the series itself is answered, as if
        // firstOccurrence were false.
        if (next != null) {
          occurrenceId = next.getOccurrence().getId();
          // The event is read again as that date, so the answer carries the date's own fields
          // rather than the series'.
          event = agendaEventService.getEventOccurrence(eventId, occurrenceId, zone, userIdentityId);
        }
      }
      return eventEntity(event, occurrenceId, zone, expand);
    });
  }

  @GET
  @Path("occurrence/{parentId}/{occurrenceId}")
  public Response getEventOccurrence(@PathParam("parentId") long parentId,
                                     @PathParam("occurrenceId") String occurrenceId,
                                     @QueryParam("expand") String expand,
                                     @QueryParam("timeZoneId") String timeZoneId) {
    return answer(() -> {
      ZoneId zone = zone(timeZoneId);
      // The id is read in the user's zone and then moved to UTC with the same instant; for example
      // 09:00+02:00 becomes 07:00Z before the lookup.
      ZonedDateTime occurrence = AgendaDateUtils.parseRFC3339ToZonedDateTime(occurrenceId, zone)
                                                .withZoneSameInstant(ZoneOffset.UTC);
      Event event = agendaEventService.getEventOccurrence(parentId,
                                                          occurrence,
                                                          zone,
                                                          RestUtils.getCurrentUserIdentityId(identityManager));
      // As in getEventById, a null result is answered 404.
      if (event == null) {
        throw new ObjectNotFoundException("No event with id " + parentId);
      }
      return eventEntity(event, occurrence, zone, expand);
    });
  }

  /**
   * Creates an event, or the row of a date of a series when the entity has a parent and an
   * occurrence.
   *
   * @param confirmClose whether closing an event that has a waiting list is confirmed
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  public Response createEvent(@QueryParam("timeZoneId") String timeZoneId,
                              @QueryParam("confirmClose") boolean confirmClose,
                              EventEntity eventEntity) {
    return answer(() -> {
      long userIdentityId = RestUtils.getCurrentUserIdentityId(identityManager);
      // Attendees are resolved before the call, and a null list is passed as it is; confirmClose
      // goes through unchanged, and the positional nulls and true are the same as in updateEvent.
      Event event = agendaEventService.createEvent(RestEntityBuilder.toEvent(eventEntity),
                                                   attendees(eventEntity, userIdentityId),
                                                   null,
                                                   null,
                                                   null,
                                                   null,
                                                   true,
                                                   confirmClose,
                                                   userIdentityId);
      // The created event is answered in the requested zone, without an occurrence id or
      // expansion.
      return eventEntity(event, null, zone(timeZoneId), null);
    });
  }

  /**
   * Saves the whole event.
   *
   * @param confirmClose whether closing an event that has a waiting list is confirmed
   */
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  public Response updateEvent(EventEntity eventEntity,
                              @QueryParam("timeZoneId") String timeZoneId,
                              @QueryParam("confirmClose") boolean confirmClose) {
    return answer(() -> {
      long userIdentityId = RestUtils.getCurrentUserIdentityId(identityManager);
      // Same path as createEvent: the whole entity is converted, and its attendees are resolved
      // first.
      Event event = agendaEventService.updateEvent(RestEntityBuilder.toEvent(eventEntity),
                                                   attendees(eventEntity, userIdentityId),
                                                   null,
                                                   null,
                                                   null,
                                                   null,
                                                   true,
                                                   confirmClose,
                                                   userIdentityId);
      return eventEntity(event, null, zone(timeZoneId), null);
    });
  }

  /**
   * Saves some fields of an event, given as form values by field name.
   *
   * @param updateAllOccurrences whether the stored dates of a series follow
   * @param confirmClose whether closing an event that has a waiting list is confirmed
   */
  @PATCH
  @Path("{eventId}")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  public Response updateEventFields(@PathParam("eventId") long eventId,
                                    @QueryParam("updateAllOccurrences") boolean updateAllOccurrences,
                                    @QueryParam("sendInvitation") boolean sendInvitation,
                                    @QueryParam("timeZoneId") String timeZoneId,
                                    @QueryParam("confirmClose") boolean confirmClose,
                                    MultivaluedMap<String, String> fields) {
    return answer(() -> {
      long userIdentityId = RestUtils.getCurrentUserIdentityId(identityManager);
      // The result of the save is not used; the event is read back afterwards.
      agendaEventService.updateEventFields(eventId, fields, updateAllOccurrences, sendInvitation, confirmClose, userIdentityId);
      // The one-argument read takes no user id, so the answer is the stored event after the save;
      // the zone applies only when the entity is built.
      return eventEntity(agendaEventService.getEventById(eventId), null, zone(timeZoneId), null);
    });
  }

  private List<EventAttendee> attendees(EventEntity eventEntity, long userIdentityId) {
    if (eventEntity.getAttendees() == null) {
      return null; // NOSONAR: no list leaves the attendees as they are
    }
    // Runs before the mapping, which reads the same list afterwards, so whatever this resolves is
    // what toEventAttendee sees.
    RestUtils.resolveTypedAddresses(eventEntity.getAttendees(), identityManager, agendaEventAttendeeService, userIdentityId);
    // Stream.toList returns an unmodifiable list; each attendee is tied to the entity's id, which
    // may be null for a new event.
    return eventEntity.getAttendees()
                      .stream()
                      .map(attendee -> RestEntityBuilder.toEventAttendee(identityManager, eventEntity.getId(), attendee))
                      .toList();
  }

  /**
   * expand is a comma-separated list. "attendees,reminders" becomes two names, null becomes an
   * empty list, and an empty string becomes one empty name.
   */
  private EventEntity eventEntity(Event event, ZonedDateTime occurrenceId, ZoneId zone, String expand) {
    return RestUtils.getEventEntity(identityManager,
                                    agendaCalendarService,
                                    agendaEventService,
                                    agendaRemoteEventService,
                                    agendaEventDatePollService,
                                    agendaEventReminderService,
                                    agendaEventConferenceService,
                                    agendaEventAttendeeService,
                                    event,
                                    occurrenceId,
                                    zone,
                                    expand == null ? List.of() : List.of(expand.split(",")));
  }

  /**
   * A null id means UTC. ZoneId.of accepts region ids and offsets such as +02:00, and throws
   * DateTimeException for an unknown id; answer has no own case for that exception, so it ends in
   * its generic case as a logged 500.
   */
  private static ZoneId zone(String timeZoneId) {
    return timeZoneId == null ? ZoneOffset.UTC : ZoneId.of(timeZoneId);
  }

  private static Response answer(Call call) {
    try {
      // Only a completed call answers 200, with the entity as body.
      return Response.ok(call.run()).build();
    } catch (CapacityBelowAcceptedException e) {
      // The refusal of a series names the first date that breaks the limit.
      Object entity = e.getDate() == null ? e.getMessage() : new CapacityErrorEntity(e.getMessage(), e.getDate().toString());
      // A refusal without a date answers the plain message; with a date, the message and the
      // date's text come together as one entity.
      return Response.status(Status.BAD_REQUEST).entity(entity).build();
    } catch (IllegalArgumentException e) {
      // The exception's message becomes the body as it is.
      return Response.status(Status.BAD_REQUEST).entity(e.getMessage()).build();
    } catch (IllegalAccessException e) {
      // Forbidden and not-found answers carry no body.
      return Response.status(Status.FORBIDDEN).build();
    } catch (ObjectNotFoundException e) {
      return Response.status(Status.NOT_FOUND).build();
    } catch (Exception e) {
      // Any other failure, checked or unchecked, is logged with its stack trace and answered 500
      // with no body.
      LOG.warn("Error while answering an agenda event request", e);
      return Response.serverError().build();
    }
  }

  /**
   * Unlike Supplier, this lets a lambda throw checked exceptions such as IllegalAccessException,
   * which answer then maps to a status.
   */
  @FunctionalInterface
  private interface Call {
    EventEntity run() throws Exception; // NOSONAR
  }
}
