package org.welvelix.agenda.constant;

/**
 * The unit of the time a reminder comes before its event. The ordinal is what is stored.
 */
public enum ReminderPeriodType {
  MINUTE,
  HOUR,
  DAY,
  WEEK;
}
