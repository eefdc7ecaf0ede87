package org.welvelix.agenda.constant;

/**
 * The FREQ part of a recurrence rule; stored by name inside the rule.
 */
public enum EventRecurrenceFrequency {
  HOURLY,
  DAILY,
  WEEKLY,
  MONTHLY,
  YEARLY
}
