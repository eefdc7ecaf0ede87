package org.welvelix.agenda.model;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.welvelix.agenda.constant.EventAttendeeResponse;

/**
 * An attendee row of an event. A row applies to the occurrences from fromOccurrenceId (inclusive)
 * until untilOccurrenceId (exclusive); a null bound leaves that side open. The response date sets
 * the attendee's place in a waiting list.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EventAttendee implements Cloneable {

  private long                  id;

  private long                  eventId;

  private long                  identityId;

  private ZonedDateTime         fromOccurrenceId;

  private ZonedDateTime         untilOccurrenceId;

  private EventAttendeeResponse response;

  private ZonedDateTime         responseDate;

  public EventAttendee(long id,
                       long eventId,
                       long identityId,
                       ZonedDateTime fromOccurrenceId,
                       ZonedDateTime untilOccurrenceId,
                       EventAttendeeResponse response) {
    this(id, eventId, identityId, fromOccurrenceId, untilOccurrenceId, response, null);
  }

  public EventAttendee(long id, long eventId, long identityId, EventAttendeeResponse response) {
    this(id, eventId, identityId, null, null, response, null);
  }

  public EventAttendee(long id, long identityId, EventAttendeeResponse response) {
    this(id, 0, identityId, response);
  }

  @Override
  public EventAttendee clone() { // NOSONAR
    return new EventAttendee(id, eventId, identityId, fromOccurrenceId, untilOccurrenceId, response, responseDate);
  }
}
