package org.welvelix.agenda.util;

import static org.welvelix.agenda.util.AgendaDateUtils.toDate;
import static org.welvelix.agenda.util.AgendaDateUtils.toZonedDateTime;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.welvelix.agenda.constant.EventRecurrenceFrequency;
import org.welvelix.agenda.entity.EventAttendeeEntity;
import org.welvelix.agenda.entity.EventEntity;
import org.welvelix.agenda.entity.EventRecurrenceEntity;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventOccurrence;
import org.welvelix.agenda.model.EventRecurrence;

/**
 * Maps the model to the rows and back. The dates of an event row are placed in the event's own
 * zone, and the last day of a series is written into its rule as the last second of that day in
 * that zone, in UTC.
 */
public class EntityMapper {

  private static final DateTimeFormatter RULE_UTC_DATE_TIME      = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'");

  private static final DateTimeFormatter RULE_FLOATING_DATE_TIME = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss");

  private EntityMapper() {
  }

  /**
   * The calendar and the parent are left to the caller, which holds their rows.
   */
  public static EventEntity toEntity(Event event) {
    EventEntity entity = new EventEntity();
    entity.setId(event.getId() > 0 ? event.getId() : null);
    entity.setCreatorId(event.getCreatorId());
    entity.setModifierId(event.getModifierId());
    entity.setSummary(event.getSummary());
    entity.setDescription(event.getDescription());
    entity.setTimeZoneId(event.getTimeZoneId() == null ? null : event.getTimeZoneId().getId());
    entity.setStartDate(toDate(event.getStart()));
    entity.setEndDate(toDate(event.getEnd()));
    entity.setAllDay(event.isAllDay());
    entity.setAvailability(event.getAvailability());
    entity.setStatus(event.getStatus());
    entity.setOccurrenceId(event.getOccurrence() == null ? null : toDate(event.getOccurrence().getId()));
    entity.setCreatedDate(toDate(event.getCreated()));
    entity.setUpdatedDate(toDate(event.getUpdated()));
    entity.setAllowAttendeeToUpdate(event.isAllowAttendeeToUpdate());
    entity.setAllowAttendeeToInvite(event.isAllowAttendeeToInvite());
    entity.setOpen(event.getOpen());
    entity.setCapacity(event.getCapacity() == null ? 0 : event.getCapacity());
    entity.setCapacityReachedDate(toDate(event.getCapacityReachedDate()));
    return entity;
  }

  public static Event fromEntity(EventEntity entity) {
    ZoneId zone = zoneOf(entity);
    Event event = new Event();
    event.setId(entity.getId() == null ? 0 : entity.getId());
    event.setParentId(entity.getParent() == null ? 0 : entity.getParent().getId());
    event.setCalendarId(entity.getCalendar() == null ? 0 : entity.getCalendar().getId());
    event.setCreatorId(entity.getCreatorId());
    event.setModifierId(entity.getModifierId());
    event.setSummary(entity.getSummary());
    event.setDescription(entity.getDescription());
    event.setTimeZoneId(entity.getTimeZoneId() == null ? null : zone);
    event.setStart(toZonedDateTime(entity.getStartDate(), zone));
    event.setEnd(toZonedDateTime(entity.getEndDate(), zone));
    event.setAllDay(entity.isAllDay());
    event.setAvailability(entity.getAvailability());
    event.setStatus(entity.getStatus());
    if (entity.getOccurrenceId() != null) {
      event.setOccurrence(new EventOccurrence(toZonedDateTime(entity.getOccurrenceId(), zone), true, false));
    }
    event.setCreated(toZonedDateTime(entity.getCreatedDate(), zone));
    event.setUpdated(toZonedDateTime(entity.getUpdatedDate(), zone));
    event.setAllowAttendeeToUpdate(entity.isAllowAttendeeToUpdate());
    event.setAllowAttendeeToInvite(entity.isAllowAttendeeToInvite());
    event.setOpen(entity.getOpen());
    event.setCapacity(entity.getCapacity());
    event.setCapacityReachedDate(toZonedDateTime(entity.getCapacityReachedDate(), zone));
    if (entity.getRecurrence() != null) {
      event.setRecurrence(fromEntity(entity.getRecurrence(), entity));
    }
    return event;
  }

  /**
   * The event is left to the caller, which holds its row.
   */
  public static EventAttendeeEntity toEntity(EventAttendee attendee) {
    EventAttendeeEntity entity = new EventAttendeeEntity();
    entity.setId(attendee.getId() > 0 ? attendee.getId() : null);
    entity.setIdentityId(attendee.getIdentityId());
    entity.setResponse(attendee.getResponse());
    entity.setFromOccurrenceId(toDate(attendee.getFromOccurrenceId()));
    entity.setUntilOccurrenceId(toDate(attendee.getUntilOccurrenceId()));
    entity.setResponseDate(toDate(attendee.getResponseDate()));
    return entity;
  }

  public static EventAttendee fromEntity(EventAttendeeEntity entity, long eventId) {
    return new EventAttendee(entity.getId() == null ? 0 : entity.getId(),
                             eventId,
                             entity.getIdentityId(),
                             toZonedDateTime(entity.getFromOccurrenceId(), ZoneOffset.UTC),
                             toZonedDateTime(entity.getUntilOccurrenceId(), ZoneOffset.UTC),
                             entity.getResponse(),
                             toZonedDateTime(entity.getResponseDate(), ZoneOffset.UTC));
  }

  /**
   * The event is left to the caller, which holds its row.
   */
  public static EventRecurrenceEntity toEntity(Event event, EventRecurrence recurrence) {
    ZoneId zone = event.getTimeZoneId() != null ? event.getTimeZoneId() : ZoneOffset.UTC;
    ZonedDateTime lastSecond = recurrence.getUntil() == null ? null
                                                             : recurrence.getUntil().plusDays(1).atStartOfDay(zone).minusSeconds(1);
    EventRecurrenceEntity entity = new EventRecurrenceEntity();
    entity.setId(recurrence.getId() > 0 ? recurrence.getId() : null);
    entity.setStartDate(toDate(event.getStart()));
    entity.setEndDate(toDate(recurrence.getOverallEnd() != null ? recurrence.getOverallEnd() : lastSecond));
    entity.setType(recurrence.getType());
    StringBuilder rule = new StringBuilder("FREQ=").append(recurrence.getFrequency());
    if (lastSecond != null) {
      rule.append(";UNTIL=").append(lastSecond.withZoneSameInstant(ZoneOffset.UTC).format(RULE_UTC_DATE_TIME));
    }
    if (recurrence.getCount() > 0) {
      rule.append(";COUNT=").append(recurrence.getCount());
    }
    if (recurrence.getInterval() > 0) {
      rule.append(";INTERVAL=").append(recurrence.getInterval());
    }
    appendRulePart(rule, "BYDAY", recurrence.getByDay());
    appendRulePart(rule, "BYMONTHDAY", recurrence.getByMonthDay());
    appendRulePart(rule, "BYMONTH", recurrence.getByMonth());
    appendRulePart(rule, "BYHOUR", recurrence.getByHour());
    appendRulePart(rule, "BYMINUTE", recurrence.getByMinute());
    appendRulePart(rule, "BYSECOND", recurrence.getBySecond());
    entity.setRrule(rule.toString());
    return entity;
  }

  /**
   * Reads the rule text. Its UNTIL is placed in the zone of the event row; rules stored by earlier
   * versions may hold a floating UNTIL, a date-time or a date without zone, which names the day as
   * is.
   */
  public static EventRecurrence fromEntity(EventRecurrenceEntity entity, EventEntity event) {
    ZoneId zone = zoneOf(event);
    EventRecurrence recurrence = new EventRecurrence();
    recurrence.setId(entity.getId() == null ? 0 : entity.getId());
    recurrence.setType(entity.getType());
    recurrence.setRrule(entity.getRrule());
    recurrence.setOverallEnd(toZonedDateTime(entity.getEndDate(), zone));
    for (String part : entity.getRrule().split(";")) {
      String[] nameAndValue = part.split("=", 2);
      if (nameAndValue.length < 2) {
        continue;
      }
      String value = nameAndValue[1];
      switch (nameAndValue[0].toUpperCase(Locale.ROOT)) {
      case "FREQ" -> recurrence.setFrequency(EventRecurrenceFrequency.valueOf(value.toUpperCase(Locale.ROOT)));
      case "UNTIL" -> recurrence.setUntil(untilDay(value, zone));
      case "COUNT" -> recurrence.setCount(Integer.parseInt(value));
      case "INTERVAL" -> recurrence.setInterval(Integer.parseInt(value));
      case "BYDAY" -> recurrence.setByDay(List.of(value.split(",")));
      case "BYMONTHDAY" -> recurrence.setByMonthDay(List.of(value.split(",")));
      case "BYMONTH" -> recurrence.setByMonth(List.of(value.split(",")));
      case "BYHOUR" -> recurrence.setByHour(List.of(value.split(",")));
      case "BYMINUTE" -> recurrence.setByMinute(List.of(value.split(",")));
      case "BYSECOND" -> recurrence.setBySecond(List.of(value.split(",")));
      default -> {
        // other parts stay in the rule text only
      }
      }
    }
    return recurrence;
  }

  private static LocalDate untilDay(String until, ZoneId zone) {
    if (until.endsWith("Z")) {
      return LocalDateTime.parse(until, RULE_UTC_DATE_TIME).atOffset(ZoneOffset.UTC).atZoneSameInstant(zone).toLocalDate();
    } else if (until.indexOf('T') > 0) {
      return LocalDateTime.parse(until, RULE_FLOATING_DATE_TIME).toLocalDate();
    } else {
      return LocalDate.parse(until, DateTimeFormatter.BASIC_ISO_DATE);
    }
  }

  private static void appendRulePart(StringBuilder rule, String name, List<String> values) {
    if (values != null && !values.isEmpty()) {
      rule.append(';').append(name).append('=').append(String.join(",", values));
    }
  }

  private static ZoneId zoneOf(EventEntity entity) {
    return entity.getTimeZoneId() == null ? ZoneOffset.UTC : ZoneId.of(entity.getTimeZoneId());
  }
}
