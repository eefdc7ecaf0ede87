package org.welvelix.agenda.constant;

/**
 * The frequency of the rule of a series, as named in its RRULE.
 */
public enum EventRecurrenceFrequency {
  HOURLY,
  DAILY,
  WEEKLY,
  MONTHLY,
  YEARLY;
}
