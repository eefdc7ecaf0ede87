package org.welvelix.agenda.rest.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.welvelix.agenda.constant.EventRecurrenceFrequency;
import org.welvelix.agenda.constant.EventRecurrenceType;

/**
 * The REST payload of the rule of a series. until is an RFC 3339 date-time or a date, whose day in
 * the event's zone is the last day of the series.
 */
@Data
@NoArgsConstructor
public class EventRecurrenceEntity {

  private long                     id;

  private EventRecurrenceType      type;

  private EventRecurrenceFrequency frequency;

  private int                      interval;

  private int                      count;

  private String                   until;

  private List<String>             byDay;

  private List<String>             byMonthDay;

  private List<String>             byMonth;

  private List<String>             byHour;

  private List<String>             byMinute;

  private List<String>             bySecond;
}
