package org.welvelix.agenda.constant;

/**
 * The kind of rule a user chose for a series. The ordinal is what is stored.
 */
public enum EventRecurrenceType {
  DAILY,
  WEEKLY,
  MONTHLY,
  YEARLY,
  WEEK_DAYS,
  CUSTOM;
}
