package org.welvelix.agenda.constant;

/**
 * The preset a series was written with, as the user picked it. The ordinal is what is stored.
 */
public enum EventRecurrenceType {
  DAILY,
  WEEKLY,
  WEEK_DAYS,
  CUSTOM
}
