package org.welvelix.agenda.model;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.welvelix.agenda.constant.EventRecurrenceFrequency;
import org.welvelix.agenda.constant.EventRecurrenceType;

/**
 * The rule of a series. until is the last day of the series in the event's own zone; a count of 0
 * means the series is not bounded by a count. rrule is the rule text as stored.
 */
@Data
@NoArgsConstructor
public class EventRecurrence implements Cloneable {

  private long                     id;

  private EventRecurrenceType      type;

  private EventRecurrenceFrequency frequency;

  private int                      interval;

  private int                      count;

  private LocalDate                until;

  private ZonedDateTime            overallEnd;

  private List<String>             byDay;

  private List<String>             byMonthDay;

  private List<String>             byMonth;

  private List<String>             byHour;

  private List<String>             byMinute;

  private List<String>             bySecond;

  private String                   rrule;

  @Override
  public EventRecurrence clone() { // NOSONAR
    try {
      return (EventRecurrence) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
