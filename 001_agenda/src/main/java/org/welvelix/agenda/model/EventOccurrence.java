package org.welvelix.agenda.model;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The date of a series an event stands for. The id is the date as the rule gives it; exceptional
 * tells that the date has a row of its own, datesModified that this row was moved from it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EventOccurrence {

  private ZonedDateTime id;

  private boolean       exceptional;

  private boolean       datesModified;

  public EventOccurrence(ZonedDateTime id) {
    this(id, false, false);
  }
}
