package org.welvelix.agenda.constant;

/**
 * Whether an event makes its attendees busy. The ordinal is what is stored.
 */
public enum EventAvailability {
  BUSY,
  FREE;
}
