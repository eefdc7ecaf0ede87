package org.welvelix.agenda.exception;

/**
 * A failure of an agenda operation, with the code of its message.
 */
public class AgendaException extends Exception {

  private static final long         serialVersionUID = 4281649731806223174L;

  private final AgendaExceptionType type;

  public AgendaException(AgendaExceptionType type) {
    super(type.getCode());
    this.type = type;
  }

  public AgendaExceptionType getType() {
    return type;
  }
}
