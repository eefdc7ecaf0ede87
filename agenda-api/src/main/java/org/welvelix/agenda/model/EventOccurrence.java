package org.welvelix.agenda.model;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The date of a series an event stands for: its id is the date as the rule gives it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EventOccurrence implements Cloneable {

  private ZonedDateTime id;

  private boolean       exceptional;

  private boolean       datesModified;

  public EventOccurrence(ZonedDateTime id) {
    this.id = id;
  }

  @Override
  public EventOccurrence clone() { // NOSONAR
    return new EventOccurrence(id, exceptional, datesModified);
  }
}
