package org.welvelix.agenda.model;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A period from start included to end excluded. A busy period names the event that fills it, or
 * the series of a date of a series; any other period has the event id 0.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TimeBlock {

  private ZonedDateTime start;

  private ZonedDateTime end;

  private long          eventId;
}
