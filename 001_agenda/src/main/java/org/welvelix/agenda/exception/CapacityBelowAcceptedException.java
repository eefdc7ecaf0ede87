package org.welvelix.agenda.exception;

import java.time.LocalDate;

/**
 * A limit of seats below the Yes answers it would hold.
 */
public class CapacityBelowAcceptedException extends IllegalArgumentException {

  private static final long serialVersionUID = 6310458291370154782L;

  private final LocalDate   date;

  /**
   * @param date the first day whose Yes answers exceed the limit, in the event zone, null for an
   *          event of one date
   */
  public CapacityBelowAcceptedException(LocalDate date) {
    super("agenda.capacity.belowAccepted");
    this.date = date;
  }

  public LocalDate getDate() {
    return date;
  }
}
