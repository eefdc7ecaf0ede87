package org.welvelix.agenda.constant;

/**
 * How an event shows the time of its attendees. The ordinal is what is stored.
 */
public enum EventAvailability {
  BUSY
}
