/*
 * Converts stored rows to the model and back for events, their recurrence rules and their
 * attendees. The event-to-row direction fills every column except calendar, parent and rule, which
 * AgendaEventStorage sets from the DAOs. The row-to-event direction reads every date in the zone
 * stored on the row, or in UTC when there is none, and maps the rule together with the series row.
 * An until day is written into the RRULE as the last second of that day, in UTC. It is read back
 * into a day in the series zone, so a rule round-trips to the same until day.
 */
package org.welvelix.agenda.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.welvelix.agenda.constant.EventRecurrenceFrequency;
import org.welvelix.agenda.entity.EventAttendeeEntity;
import org.welvelix.agenda.entity.EventEntity;
import org.welvelix.agenda.entity.EventRecurrenceEntity;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventOccurrence;
import org.welvelix.agenda.model.EventRecurrence;

/**
 * Maps the stored rows to the model and back. The dates of an event are read in its zone; the
 * bounds and answer dates of an attendee row in UTC.
 */
public class EntityMapper {

  /**
   * The trailing Z is a literal, not an offset pattern, so a value must already be in UTC before
   * it is formatted; parsing with it yields only a local date-time.
   */
  private static final DateTimeFormatter UNTIL_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

  private EntityMapper() {
  }

  /**
   * @param event an event
   * @return its row, without its calendar, parent and rule
   */
  public static EventEntity toEntity(Event event) {
    EventEntity entity = new EventEntity();
    // An id of 0 marks a new event, and mapping it to null lets the create call assign one.
    entity.setId(event.getId() == 0 ? null : event.getId());
    entity.setCreatorId(event.getCreatorId());
    entity.setModifierId(event.getModifierId());
    entity.setCreatedDate(AgendaDateUtils.toDate(event.getCreated()));
    entity.setUpdatedDate(AgendaDateUtils.toDate(event.getUpdated()));
    entity.setSummary(event.getSummary());
    entity.setDescription(event.getDescription());
    entity.setLocation(event.getLocation());
    entity.setColor(event.getColor());
    // A missing zone stays null here; fromEntity then reads the dates in UTC.
    entity.setTimeZoneId(event.getTimeZoneId() == null ? null : event.getTimeZoneId().getId());
    entity.setStartDate(AgendaDateUtils.toDate(event.getStart()));
    entity.setEndDate(AgendaDateUtils.toDate(event.getEnd()));
    entity.setAllDay(event.isAllDay());
    entity.setAvailability(event.getAvailability());
    entity.setStatus(event.getStatus());
    // Only rows that stand for one date of a series get an occurrence id and dates-modified flag;
    // other rows keep the entity defaults.
    if (event.getOccurrence() != null) {
      entity.setOccurrenceId(AgendaDateUtils.toDate(event.getOccurrence().getId()));
      entity.setDatesModified(event.getOccurrence().isDatesModified());
    }
    entity.setAllowAttendeeToUpdate(event.isAllowAttendeeToUpdate());
    entity.setAllowAttendeeToInvite(event.isAllowAttendeeToInvite());
    // A null open flag is stored as false.
    entity.setOpen(Boolean.TRUE.equals(event.getOpen()));
    // A null capacity is stored as 0.
    entity.setCapacity(event.getCapacity() == null ? 0 : event.getCapacity());
    entity.setCapacityReachedDate(AgendaDateUtils.toDate(event.getCapacityReachedDate()));
    return entity;
  }

  /**
   * @param entity an event row, with its rule
   * @return the event
   */
  public static Event fromEntity(EventEntity entity) {
    // ZoneId.of throws DateTimeException for an id it does not know.
    ZoneId zone = entity.getTimeZoneId() == null ? ZoneOffset.UTC : ZoneId.of(entity.getTimeZoneId());
    Event event = new Event();
    event.setId(entity.getId());
    // 0 stands for no parent, the same value createEvent reads as no parent.
    event.setParentId(entity.getParent() == null ? 0 : entity.getParent().getId());
    event.setCalendarId(entity.getCalendar() == null ? 0 : entity.getCalendar().getId());
    event.setCreatorId(entity.getCreatorId());
    event.setModifierId(entity.getModifierId());
    event.setCreated(AgendaDateUtils.toZonedDateTime(entity.getCreatedDate(), zone));
    event.setUpdated(AgendaDateUtils.toZonedDateTime(entity.getUpdatedDate(), zone));
    event.setSummary(entity.getSummary());
    event.setDescription(entity.getDescription());
    event.setLocation(entity.getLocation());
    event.setColor(entity.getColor());
    // The zone stays null when the row had none, so writing the event back stores null again, even
    // though its dates were read in UTC.
    event.setTimeZoneId(entity.getTimeZoneId() == null ? null : zone);
    event.setStart(AgendaDateUtils.toZonedDateTime(entity.getStartDate(), zone));
    event.setEnd(AgendaDateUtils.toZonedDateTime(entity.getEndDate(), zone));
    event.setAllDay(entity.isAllDay());
    event.setAvailability(entity.getAvailability());
    event.setStatus(entity.getStatus());
    if (entity.getOccurrenceId() != null) {
      event.setOccurrence(new EventOccurrence(AgendaDateUtils.toZonedDateTime(entity.getOccurrenceId(), zone),
                                              true,
                                              entity.isDatesModified()));
    }
    event.setAllowAttendeeToUpdate(entity.isAllowAttendeeToUpdate());
    event.setAllowAttendeeToInvite(entity.isAllowAttendeeToInvite());
    event.setOpen(entity.isOpen());
    event.setCapacity(entity.getCapacity());
    // The capacity-reached mark is read in UTC, not in the event zone.
    event.setCapacityReachedDate(AgendaDateUtils.toZonedDateTime(entity.getCapacityReachedDate(), ZoneOffset.UTC));
    if (entity.getRecurrence() != null) {
      // The series row is passed along so the rule's UNTIL is read in this same zone.
      event.setRecurrence(fromEntity(entity.getRecurrence(), entity));
    }
    return event;
  }

  /**
   * @param event the series
   * @param recurrence its rule
   * @return the row of the rule, its RRULE ending on the last second of its last day in the event
   *         zone
   */
  public static EventRecurrenceEntity toEntity(Event event, EventRecurrence recurrence) {
    EventRecurrenceEntity entity = new EventRecurrenceEntity();
    entity.setId(recurrence.getId() == 0 ? null : recurrence.getId());
    entity.setType(recurrence.getType());
    // The rule starts where the series starts.
    entity.setStartDate(AgendaDateUtils.toDate(event.getStart()));
    List<String> parts = new ArrayList<>();
    // A rule without a frequency is written as DAILY.
    parts.add("FREQ=" + (recurrence.getFrequency() == null ? EventRecurrenceFrequency.DAILY : recurrence.getFrequency()));
    if (recurrence.getUntil() != null) {
      // For a zone at UTC+2, the until day becomes 23:59:59 local on that day, which is written as
      // 21:59:59Z on the same day.
      ZonedDateTime lastSecond = recurrence.getUntil()
                                           .plusDays(1)
                                           .atStartOfDay(Utils.getZone(event))
                                           .minusSeconds(1)
                                           .withZoneSameInstant(ZoneOffset.UTC);
      parts.add("UNTIL=" + UNTIL_FORMAT.format(lastSecond));
      // The rule's end date holds the same instant as UNTIL; without an until day it is left
      // unset.
      entity.setEndDate(AgendaDateUtils.toDate(lastSecond));
    }
    // COUNT is written only when positive, and is written next to UNTIL when both are set.
    if (recurrence.getCount() > 0) {
      parts.add("COUNT=" + recurrence.getCount());
    }
    // An interval of 0 or below is written as 1.
    parts.add("INTERVAL=" + Math.max(1, recurrence.getInterval()));
    addValues(parts, "BYHOUR", recurrence.getByHour());
    addValues(parts, "BYMINUTE", recurrence.getByMinute());
    addValues(parts, "BYSECOND", recurrence.getBySecond());
    addValues(parts, "BYDAY", recurrence.getByDay());
    addValues(parts, "BYMONTHDAY", recurrence.getByMonthDay());
    addValues(parts, "BYMONTH", recurrence.getByMonth());
    // Parts are joined in a fixed order: FREQ, UNTIL, COUNT, INTERVAL, then the BY lists.
    entity.setRrule(String.join(";", parts));
    return entity;
  }

  /**
   * @param entity the row of a rule
   * @param event the row of its series, whose zone names the last day of the rule
   * @return the rule
   */
  public static EventRecurrence fromEntity(EventRecurrenceEntity entity, EventEntity event) {
    EventRecurrence recurrence = new EventRecurrence();
    recurrence.setId(entity.getId() == null ? 0 : entity.getId());
    recurrence.setType(entity.getType());
    recurrence.setRrule(entity.getRrule());
    ZoneId zone = event.getTimeZoneId() == null ? ZoneOffset.UTC : ZoneId.of(event.getTimeZoneId());
    // A null RRULE gives a rule that holds only its id, type and raw rule.
    for (String part : entity.getRrule() == null ? new String[0] : entity.getRrule().split(";")) {
      // The limit of 2 keeps any later '=' inside the value. A part without '=' gets an empty
      // value, which makes valueOf or parseInt throw for FREQ, INTERVAL and COUNT.
      String[] nameValue = part.split("=", 2);
      String value = nameValue.length > 1 ? nameValue[1] : "";
      switch (nameValue[0]) {
      case "FREQ" -> recurrence.setFrequency(EventRecurrenceFrequency.valueOf(value));
      case "INTERVAL" -> recurrence.setInterval(Integer.parseInt(value));
      case "COUNT" -> recurrence.setCount(Integer.parseInt(value));
      // This is the inverse of the write path: 21:59:59Z read at UTC+2 is 23:59:59 local, so the
      // same day comes back.
      case "UNTIL" -> recurrence.setUntil(untilDay(value, zone));
      // Arrays.asList returns fixed-size lists, so callers can set elements but not add or remove
      // any.
      case "BYHOUR" -> recurrence.setByHour(Arrays.asList(value.split(",")));
      case "BYMINUTE" -> recurrence.setByMinute(Arrays.asList(value.split(",")));
      case "BYSECOND" -> recurrence.setBySecond(Arrays.asList(value.split(",")));
      case "BYDAY" -> recurrence.setByDay(Arrays.asList(value.split(",")));
      case "BYMONTHDAY" -> recurrence.setByMonthDay(Arrays.asList(value.split(",")));
      case "BYMONTH" -> recurrence.setByMonth(Arrays.asList(value.split(",")));
      default -> {
        // Parts of the rule this model does not hold are left out.
      }
      }
    }
    return recurrence;
  }

  /**
   * @param attendee an attendee row
   * @return its stored row, without its event
   */
  public static EventAttendeeEntity toEntity(EventAttendee attendee) {
    EventAttendeeEntity entity = new EventAttendeeEntity();
    // An id of 0 marks a new attendee row.
    entity.setId(attendee.getId() == 0 ? null : attendee.getId());
    entity.setIdentityId(attendee.getIdentityId());
    entity.setResponse(attendee.getResponse());
    // A null bound stays null.
    entity.setFromOccurrenceId(AgendaDateUtils.toDate(attendee.getFromOccurrenceId()));
    entity.setUntilOccurrenceId(AgendaDateUtils.toDate(attendee.getUntilOccurrenceId()));
    entity.setResponseDate(AgendaDateUtils.toDate(attendee.getResponseDate()));
    return entity;
  }

  /**
   * @param entity a stored attendee row
   * @param eventId the id of its event
   * @return the attendee row
   */
  public static EventAttendee fromEntity(EventAttendeeEntity entity, long eventId) {
    // All three dates are read in UTC, whatever the event's zone.
    return new EventAttendee(entity.getId(),
                             eventId,
                             entity.getIdentityId(),
                             AgendaDateUtils.toZonedDateTime(entity.getFromOccurrenceId(), ZoneOffset.UTC),
                             AgendaDateUtils.toZonedDateTime(entity.getUntilOccurrenceId(), ZoneOffset.UTC),
                             entity.getResponse(),
                             AgendaDateUtils.toZonedDateTime(entity.getResponseDate(), ZoneOffset.UTC));
  }

  private static LocalDate untilDay(String value, ZoneId zone) {
    // A UTC value is parsed as a date-time, then moved into the series zone before its day is
    // taken.
    if (value.endsWith("Z")) {
      return LocalDateTime.parse(value, UNTIL_FORMAT).atZone(ZoneOffset.UTC).withZoneSameInstant(zone).toLocalDate();
    }
    // Any other value is read from its first eight characters as a basic ISO date; a shorter value
    // throws.
    return LocalDate.parse(value.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE);
  }

  private static void addValues(List<String> parts, String name, List<String> values) {
    // A null or empty list adds no part, so reading the rule back leaves that list unset.
    if (values != null && !values.isEmpty()) {
      parts.add(name + "=" + String.join(",", values));
    }
  }
}
