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
