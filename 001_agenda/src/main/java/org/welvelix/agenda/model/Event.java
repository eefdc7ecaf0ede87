package org.welvelix.agenda.model;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.welvelix.agenda.constant.EventAvailability;
import org.welvelix.agenda.constant.EventStatus;

/**
 * An event, a series or one date of a series. A date computed from the rule of its series has a
 * parentId and no id of its own; a stored date has both. A null or 0 capacity means no limit.
 */
@Data
@NoArgsConstructor
public class Event implements Cloneable {

  private long                id;

  private long                parentId;

  private long                calendarId;

  private long                creatorId;

  private long                modifierId;

  private ZonedDateTime       created;

  private ZonedDateTime       updated;

  private String              summary;

  private String              description;

  private ZoneId              timeZoneId;

  private ZonedDateTime       start;

  private ZonedDateTime       end;

  private boolean             allDay;

  private EventAvailability   availability;

  private EventStatus         status;

  private EventOccurrence     occurrence;

  private EventRecurrence     recurrence;

  private Boolean             open;

  private boolean             allowAttendeeToUpdate;

  private boolean             allowAttendeeToInvite;

  private Integer             capacity;

  private ZonedDateTime       capacityReachedDate;

  private boolean             masked;

  @Override
  public Event clone() { // NOSONAR
    try {
      Event event = (Event) super.clone();
      if (occurrence != null) {
        event.setOccurrence(new EventOccurrence(occurrence.getId(),
                                                occurrence.isExceptional(),
                                                occurrence.isDatesModified()));
      }
      if (recurrence != null) {
        event.setRecurrence(recurrence.clone());
      }
      return event;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
