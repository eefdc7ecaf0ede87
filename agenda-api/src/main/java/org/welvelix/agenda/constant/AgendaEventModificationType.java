package org.welvelix.agenda.constant;

/**
 * The changes an event update notice carries.
 */
public enum AgendaEventModificationType {
  ADDED,
  UPDATED,
  DELETED,
  SPLIT,
  CAPACITY_UPDATED;
}
