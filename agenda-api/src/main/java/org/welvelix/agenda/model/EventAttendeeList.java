package org.welvelix.agenda.model;

import java.time.ZonedDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The attendee rows of an event, in the order they were read.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EventAttendeeList {

  private List<EventAttendee> eventAttendees;

  /**
   * @param identityId an identity
   * @return all the rows of that identity
   */
  public List<EventAttendee> getEventAttendees(long identityId) {
    return eventAttendees.stream().filter(attendee -> attendee.getIdentityId() == identityId).toList();
  }

  /**
   * @param identityId an identity
   * @param date an occurrence date, or null for any
   * @return the first row of that identity that applies on that date, null when none
   */
  public EventAttendee getEventAttendee(long identityId, ZonedDateTime date) {
    return getEventAttendees(date).stream()
                                  .filter(attendee -> attendee.getIdentityId() == identityId)
                                  .findFirst()
                                  .orElse(null);
  }

  public int size() {
    return eventAttendees.size();
  }

  public boolean isEmpty() {
    return eventAttendees.isEmpty();
  }

  /**
   * @param date an occurrence date, or null for every row
   * @return the rows that apply on that date: from inclusive, until exclusive
   */
  public List<EventAttendee> getEventAttendees(ZonedDateTime date) {
    if (date == null) {
      return eventAttendees;
    }
    return eventAttendees.stream()
                         .filter(attendee -> (attendee.getFromOccurrenceId() == null
                             || !date.isBefore(attendee.getFromOccurrenceId()))
                             && (attendee.getUntilOccurrenceId() == null || date.isBefore(attendee.getUntilOccurrenceId())))
                         .toList();
  }
}
