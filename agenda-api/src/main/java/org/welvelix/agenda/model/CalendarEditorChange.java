/*
 * Records one event change in a calendar, with calendar, owner, modifier and event identifiers,
 * event summary and change kind.
 */
package org.welvelix.agenda.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.welvelix.agenda.constant.CalendarEditorChangeKind;

/**
 * Lombok generates accessors, equality and toString; the all-args constructor takes fields in
 * declaration order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CalendarEditorChange {

  private long                   calendarId;

  private long                   ownerIdentityId;

  private long                   modifierIdentityId;

  private long                   eventId;

  private String                 eventSummary;

  private CalendarEditorChangeKind kind;
}
