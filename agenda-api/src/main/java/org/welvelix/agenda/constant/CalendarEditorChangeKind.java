/*
 * Names the kind of change made to a calendar event.
 */
package org.welvelix.agenda.constant;

public enum CalendarEditorChangeKind {
  ADDED,
  CHANGED,
  REMOVED
}
