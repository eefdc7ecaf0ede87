package org.welvelix.agenda.exception;

import java.time.LocalDate;

/**
 * A capacity refused because it is below the Yes answers of a date.
 */
public class CapacityBelowAcceptedException extends IllegalArgumentException {

  private static final long serialVersionUID = -2934281656380541730L;

  private final LocalDate   date;

  /**
   * @param date the day, in the series zone, of the first date of a series whose Yes answers exceed
   *          the capacity, null for a single event
   */
  public CapacityBelowAcceptedException(LocalDate date) {
    super("agenda.capacity.belowAccepted");
    this.date = date;
  }

  public LocalDate getDate() {
    return date;
  }
}
