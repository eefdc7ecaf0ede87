package org.welvelix.agenda.model;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.welvelix.agenda.constant.ReminderPeriodType;

/**
 * A reminder a user sets on an event, some time before it starts.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EventReminder {

  private long               id;

  private long               eventId;

  private long               receiverId;

  private int                before;

  private ReminderPeriodType beforePeriodType;

  private ZonedDateTime      datetime;
}
