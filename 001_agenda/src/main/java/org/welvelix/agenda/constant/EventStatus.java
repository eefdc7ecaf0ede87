package org.welvelix.agenda.constant;

/**
 * Status of an event. The ordinal is what is stored, so new statuses are appended.
 */
public enum EventStatus {
  CONFIRMED,
  TENTATIVE,
  CANCELLED
}
