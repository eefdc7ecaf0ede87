package org.welvelix.agenda.model;

import java.time.ZonedDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A date a date poll proposes, with the attendees voting for it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EventDateOption {

  private long          id;

  private long          eventId;

  private ZonedDateTime start;

  private ZonedDateTime end;

  private boolean       allDay;

  private boolean       selected;

  private List<Long>    voters;
}
