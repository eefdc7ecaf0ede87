package org.welvelix.agenda.model;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.welvelix.agenda.constant.EventAvailability;
import org.welvelix.agenda.constant.EventStatus;

/**
 * An event of a calendar: a single event, a series when it has a recurrence, or the row of one
 * date of a series when it has a parent and an occurrence. A capacity of 0 or null sets no limit
 * to the attendees accepted.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Event implements Cloneable {

  private long              id;

  private long              parentId;

  private long              calendarId;

  private long              creatorId;

  private long              modifierId;

  private ZonedDateTime     created;

  private ZonedDateTime     updated;

  private String            summary;

  private String            description;

  private String            location;

  private String            color;

  private ZoneId            timeZoneId;

  private ZonedDateTime     start;

  private ZonedDateTime     end;

  private boolean           allDay;

  private EventAvailability availability;

  private EventStatus       status;

  private EventRecurrence   recurrence;

  private EventOccurrence   occurrence;

  private boolean           allowAttendeeToUpdate;

  private boolean           allowAttendeeToInvite;

  private Boolean           open;

  private Integer           capacity;

  private ZonedDateTime     capacityReachedDate;

  private boolean           masked;

  @Override
  public Event clone() { // NOSONAR
    try {
      Event event = (Event) super.clone();
      event.recurrence = recurrence == null ? null : recurrence.clone();
      event.occurrence = occurrence == null ? null : occurrence.clone();
      return event;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
