package org.welvelix.agenda.exception;

/**
 * The kinds of agenda failures, each with the code of its message.
 */
public enum AgendaExceptionType {
  EVENT_NOT_FOUND("agenda.eventNotFound");

  private final String code;

  AgendaExceptionType(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
