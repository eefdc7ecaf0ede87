package org.welvelix.agenda.model;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.welvelix.agenda.constant.EventRecurrenceFrequency;
import org.welvelix.agenda.constant.EventRecurrenceType;

/**
 * The rule of a series: its frequency and interval, narrowed by hours, minutes and seconds, ended
 * by a last day or a count of dates. A count of 0 with no last day never ends.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EventRecurrence implements Cloneable {

  private long                     id;

  private LocalDate                until;

  private int                      count;

  private EventRecurrenceType      type;

  private EventRecurrenceFrequency frequency;

  private int                      interval;

  private List<String>             byHour;

  private List<String>             byMinute;

  private List<String>             bySecond;

  private ZonedDateTime            overallEnd;

  private List<String>             byDay;

  private List<String>             byMonthDay;

  private List<String>             byMonth;

  /** The rule text as stored. */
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
