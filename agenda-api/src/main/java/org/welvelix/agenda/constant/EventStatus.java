package org.welvelix.agenda.constant;

/**
 * Status of an event: a tentative event is a date poll. The ordinal is what is stored.
 */
public enum EventStatus {
  CONFIRMED,
  TENTATIVE,
  CANCELLED;
}
