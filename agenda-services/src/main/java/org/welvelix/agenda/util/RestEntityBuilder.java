/*
 * Converts agenda model objects to REST payloads and back. toEvent parses incoming dates in the
 * payload's zone, or in UTC when it names none. fromEvent and fromSearchEvent share fill, which
 * writes dates in the reader's zone, falling back to the event's own zone. fill also turns
 * calendar, creator and modifier ids into payloads through the services. For a date that belongs
 * to a series, fill maps the parent through fromEvent, so the series payload is built with the
 * same reader zone and lends its capacity to dates that have no row of their own. The end day of a
 * recurrence travels as a LocalDate in the model and as a timestamp in the payload.
 */
package org.welvelix.agenda.util;

import static org.welvelix.agenda.util.AgendaDateUtils.parseRFC3339ToZonedDateTime;
import static org.welvelix.agenda.util.AgendaDateUtils.toRFC3339Date;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventOccurrence;
import org.welvelix.agenda.model.EventRecurrence;
import org.welvelix.agenda.model.EventSearchResult;
import org.welvelix.agenda.rest.model.CalendarEntity;
import org.welvelix.agenda.rest.model.EventAttendeeEntity;
import org.welvelix.agenda.rest.model.EventEntity;
import org.welvelix.agenda.rest.model.EventOccurrenceEntity;
import org.welvelix.agenda.rest.model.EventRecurrenceEntity;
import org.welvelix.agenda.rest.model.EventSearchResultEntity;
import org.welvelix.agenda.service.AgendaCalendarService;
import org.welvelix.agenda.service.AgendaEventService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.rest.entity.IdentityEntity;
import org.welvelix.social.rest.entity.ProfileEntity;

/**
 * Maps the model to the REST payloads and back. Dates go out in the reader's zone, with their
 * offset; the last day of a series goes out as the last second of that day in the event's zone.
 */
public class RestEntityBuilder {

  private RestEntityBuilder() {
  }

  /**
   * The capacity-reached marker is never taken from a client, and a capacity left out stays null.
   */
  public static Event toEvent(EventEntity eventEntity) {
    ZoneId zone = eventEntity.getTimeZoneId() == null ? ZoneOffset.UTC : ZoneId.of(eventEntity.getTimeZoneId());
    Event event = new Event();
    event.setId(eventEntity.getId());
    // A missing parent or calendar becomes 0, and fill treats a parent id of 0 or less as having
    // no series.
    event.setParentId(eventEntity.getParent() == null ? 0 : eventEntity.getParent().getId());
    event.setCalendarId(eventEntity.getCalendar() == null ? 0 : eventEntity.getCalendar().getId());
    event.setSummary(eventEntity.getSummary());
    event.setDescription(eventEntity.getDescription());
    event.setTimeZoneId(eventEntity.getTimeZoneId() == null ? null : zone);
    event.setStart(parseRFC3339ToZonedDateTime(eventEntity.getStart(), zone));
    event.setEnd(parseRFC3339ToZonedDateTime(eventEntity.getEnd(), zone));
    event.setAllDay(eventEntity.isAllDay());
    event.setAvailability(eventEntity.getAvailability());
    event.setStatus(eventEntity.getStatus());
    EventOccurrenceEntity occurrence = eventEntity.getOccurrence();
    if (occurrence != null) {
      // The occurrence id is parsed in the same zone as start and end, so it names the same
      // instant the client sent.
      event.setOccurrence(new EventOccurrence(parseRFC3339ToZonedDateTime(occurrence.getId(), zone),
                                              occurrence.isExceptional(),
                                              occurrence.isDatesModified()));
    }
    if (eventEntity.getRecurrence() != null) {
      event.setRecurrence(toEventRecurrence(eventEntity.getRecurrence(), zone));
    }
    event.setOpen(eventEntity.getOpen());
    event.setAllowAttendeeToUpdate(eventEntity.isAllowAttendeeToUpdate());
    event.setAllowAttendeeToInvite(eventEntity.isAllowAttendeeToInvite());
    // The capacity is copied as given, so null stays null here, while fill would write 0.
    event.setCapacity(eventEntity.getCapacity());
    return event;
  }

  public static EventEntity fromEvent(AgendaCalendarService agendaCalendarService,
                                      AgendaEventService agendaEventService,
                                      IdentityManager identityManager,
                                      Event event,
                                      ZoneId userTimeZone) {
    return fill(new EventEntity(), agendaCalendarService, agendaEventService, identityManager, event, userTimeZone);
  }

  /**
   * A search reads no seat, so its capacity stays unknown rather than reading as no limit.
   */
  public static EventSearchResultEntity fromSearchEvent(AgendaCalendarService agendaCalendarService,
                                                        AgendaEventService agendaEventService,
                                                        IdentityManager identityManager,
                                                        EventSearchResult event,
                                                        ZoneId userTimeZone) {
    EventSearchResultEntity entity = fill(new EventSearchResultEntity(),
                                          agendaCalendarService,
                                          agendaEventService,
                                          identityManager,
                                          event,
                                          userTimeZone);
    // fill has already turned a null capacity into 0, so this overwrite must come after fill.
    entity.setCapacity(null);
    return entity;
  }

  /**
   * @return the limit of the series for a date computed from its rule, which has no row of its
   *         own, else the event's own limit
   */
  public static Integer effectiveCapacity(EventEntity series, Event event) {
    // For a date computed from a series rule (id 0, parent 12) whose series capacity is 20, the
    // result is 20. For a stored exception (id 30, parent 12) with capacity 5, the result is 5. An
    // event with no parent always gives its own capacity.
    return series != null && event.getId() == 0 && event.getParentId() > 0 ? series.getCapacity() : event.getCapacity();
  }

  public static EventAttendeeEntity fromEventAttendee(IdentityManager identityManager, EventAttendee attendee) {
    EventAttendeeEntity entity = new EventAttendeeEntity(attendee.getId(),
                                                         toIdentityEntity(identityManager, attendee.getIdentityId()),
                                                         attendee.getResponse());
    // The single-argument form is used, with no reader zone.
    entity.setResponseDate(toRFC3339Date(attendee.getResponseDate()));
    return entity;
  }

  /**
   * An identity given by provider and remote id rather than by id is looked up, or created. The
   * response date is left out: the order of a waiting list is never taken from a client.
   */
  public static EventAttendee toEventAttendee(IdentityManager identityManager, long eventId, EventAttendeeEntity entity) {
    IdentityEntity identity = entity.getIdentity();
    String identityId = identity.getId();
    // The isEmpty check is needed because allMatch over the characters of "" returns true. So "42"
    // is kept as it is, while "", null or any non-digit id is resolved from the provider and
    // remote id.
    if (identityId == null || identityId.isEmpty() || !identityId.chars().allMatch(Character::isDigit)) {
      identityId = identityManager.getOrCreateIdentity(identity.getProviderId(), identity.getRemoteId()).getId();
    }
    // A digit string too long for a long, such as twenty digits, makes parseLong throw
    // NumberFormatException.
    return new EventAttendee(entity.getId(), eventId, Long.parseLong(identityId), entity.getResponse());
  }

  private static <T extends EventEntity> T fill(T entity,
                                                AgendaCalendarService agendaCalendarService,
                                                AgendaEventService agendaEventService,
                                                IdentityManager identityManager,
                                                Event event,
                                                ZoneId userTimeZone) {
    // eventZone is used for the stored zone id and for the recurrence end day. zone is used for
    // every date the reader sees.
    ZoneId eventZone = event.getTimeZoneId() == null ? ZoneOffset.UTC : event.getTimeZoneId();
    ZoneId zone = userTimeZone == null ? eventZone : userTimeZone;
    entity.setId(event.getId());
    EventEntity series = null;
    if (event.getParentId() > 0) {
      // The parent is mapped recursively through fromEvent, so if the parent has a parent of its
      // own, that one is loaded too.
      Event parent = agendaEventService.getEventById(event.getParentId());
      series = parent == null ? null : fromEvent(agendaCalendarService, agendaEventService, identityManager, parent, userTimeZone);
      entity.setParent(series == null ? new EventEntity() : series);
      entity.getParent().setId(event.getParentId());
    }
    entity.setCalendar(toCalendarEntity(agendaCalendarService, identityManager, event.getCalendarId()));
    entity.setCreator(toIdentityEntity(identityManager, event.getCreatorId()));
    entity.setModifier(toIdentityEntity(identityManager, event.getModifierId()));
    entity.setCreated(toRFC3339Date(event.getCreated(), zone));
    entity.setUpdated(toRFC3339Date(event.getUpdated(), zone));
    entity.setSummary(event.getSummary());
    entity.setDescription(event.getDescription());
    // The event's zone goes out, UTC when none is stored, even though the dates themselves are
    // written in the reader's zone.
    entity.setTimeZoneId(eventZone.getId());
    entity.setStart(toRFC3339Date(event.getStart(), zone));
    entity.setEnd(toRFC3339Date(event.getEnd(), zone));
    entity.setAllDay(event.isAllDay());
    entity.setAvailability(event.getAvailability());
    entity.setStatus(event.getStatus());
    EventOccurrence occurrence = event.getOccurrence();
    if (occurrence != null) {
      entity.setOccurrence(new EventOccurrenceEntity(toRFC3339Date(occurrence.getId(), zone),
                                                     occurrence.isExceptional(),
                                                     occurrence.isDatesModified()));
    }
    if (event.getRecurrence() != null) {
      entity.setRecurrence(fromEventRecurrence(event.getRecurrence(), eventZone, zone));
    }
    entity.setOpen(event.getOpen());
    entity.setAllowAttendeeToUpdate(event.isAllowAttendeeToUpdate());
    entity.setAllowAttendeeToInvite(event.isAllowAttendeeToInvite());
    Integer capacity = effectiveCapacity(series, event);
    // A null capacity goes out as 0.
    entity.setCapacity(capacity == null ? 0 : capacity);
    entity.setMasked(event.isMasked());
    return entity;
  }

  private static EventRecurrence toEventRecurrence(EventRecurrenceEntity entity, ZoneId zone) {
    EventRecurrence recurrence = new EventRecurrence();
    recurrence.setId(entity.getId());
    recurrence.setType(entity.getType());
    recurrence.setFrequency(entity.getFrequency());
    recurrence.setInterval(entity.getInterval());
    recurrence.setCount(entity.getCount());
    ZonedDateTime until = parseRFC3339ToZonedDateTime(entity.getUntil(), zone);
    // The timestamp is moved into the payload's zone before its day is taken. Without the move, a
    // value read in another offset could land on the day before or after.
    recurrence.setUntil(until == null ? null : until.withZoneSameInstant(zone).toLocalDate());
    recurrence.setByDay(entity.getByDay());
    recurrence.setByMonthDay(entity.getByMonthDay());
    recurrence.setByMonth(entity.getByMonth());
    recurrence.setByHour(entity.getByHour());
    recurrence.setByMinute(entity.getByMinute());
    recurrence.setBySecond(entity.getBySecond());
    return recurrence;
  }

  private static EventRecurrenceEntity fromEventRecurrence(EventRecurrence recurrence, ZoneId eventZone, ZoneId zone) {
    EventRecurrenceEntity entity = new EventRecurrenceEntity();
    entity.setId(recurrence.getId());
    entity.setType(recurrence.getType());
    entity.setFrequency(recurrence.getFrequency());
    entity.setInterval(recurrence.getInterval());
    entity.setCount(recurrence.getCount());
    LocalDate until = recurrence.getUntil();
    if (until != null) {
      entity.setUntil(toRFC3339Date(until.plusDays(1).atStartOfDay(eventZone).minusSeconds(1), zone));
    }
    entity.setByDay(recurrence.getByDay());
    entity.setByMonthDay(recurrence.getByMonthDay());
    entity.setByMonth(recurrence.getByMonth());
    entity.setByHour(recurrence.getByHour());
    entity.setByMinute(recurrence.getByMinute());
    entity.setBySecond(recurrence.getBySecond());
    return entity;
  }

  private static CalendarEntity toCalendarEntity(AgendaCalendarService agendaCalendarService,
                                                 IdentityManager identityManager,
                                                 long calendarId) {
    CalendarEntity entity = new CalendarEntity();
    entity.setId(calendarId);
    // If the calendar is not found, the payload carries only its id, with no colour or owner.
    Calendar calendar = agendaCalendarService.getCalendarById(calendarId);
    if (calendar != null) {
      entity.setColor(calendar.getColor());
      entity.setOwner(toIdentityEntity(identityManager, calendar.getOwnerId()));
    }
    return entity;
  }

  /**
   * @return the identity's payload, with its id alone when the identity is not found, or null for
   *         no identity
   */
  private static IdentityEntity toIdentityEntity(IdentityManager identityManager, long identityId) {
    // An id of 0 or less maps to null, for example a modifier id of 0.
    if (identityId <= 0) {
      return null;
    }
    IdentityEntity entity = new IdentityEntity();
    entity.setId(String.valueOf(identityId));
    Identity identity = identityManager.getIdentity(entity.getId());
    if (identity != null) {
      entity.setProviderId(identity.getProviderId());
      entity.setRemoteId(identity.getRemoteId());
      // A null profile still yields a ProfileEntity, with a null full name.
      entity.setProfile(new ProfileEntity(identity.getProfile() == null ? null : identity.getProfile().getFullName()));
    }
    return entity;
  }
}
