package org.welvelix.agenda.constant;

/**
 * Answer of an attendee to an event. The ordinal is what is stored, so new answers are appended.
 */
public enum EventAttendeeResponse {
  NEEDS_ACTION("NEEDS-ACTION"),
  ACCEPTED("ACCEPTED"),
  DECLINED("DECLINED"),
  TENTATIVE("TENTATIVE"),
  WAITING("WAITING");

  private final String value;

  EventAttendeeResponse(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public static EventAttendeeResponse fromValue(String value) {
    for (EventAttendeeResponse response : values()) {
      if (response.value.equalsIgnoreCase(value)) {
        return response;
      }
    }
    throw new IllegalArgumentException("Unknown attendee response: " + value);
  }
}
