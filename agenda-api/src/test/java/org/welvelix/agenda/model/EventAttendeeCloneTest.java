/*
 * Checks that cloning an attendee keeps all its fields, the response date included, and that the
 * constructor without a response date leaves that date null.
 */
package org.welvelix.agenda.model;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class EventAttendeeCloneTest {

  @Test
  void aCloneCarriesEveryField() {
    // Each field gets a non-null value, including the WAITING answer and a response date, so any
    // field the clone drops or resets shows up.
    EventAttendee attendee = new EventAttendee(5L,
                                               7L,
                                               9L,
                                               ZonedDateTime.of(2026, 9, 21, 9, 0, 0, 0, ZoneOffset.UTC),
                                               ZonedDateTime.of(2026, 9, 28, 9, 0, 0, 0, ZoneOffset.UTC),
                                               EventAttendeeResponse.WAITING,
                                               ZonedDateTime.of(2026, 9, 15, 14, 30, 0, 0, ZoneOffset.UTC));

    EventAttendee copy = attendee.clone();

    Assertions.assertEquals(attendee, copy);
    // Asserted on its own so a lost response date fails here with its own message, whatever equals
    // compares.
    Assertions.assertEquals(attendee.getResponseDate(), copy.getResponseDate(),
                            "the copy keeps its place in a waiting list");
  }

  @Test
  void theConstructorWithoutResponseDateLeavesItEmpty() {
    ZonedDateTime from = ZonedDateTime.of(2026, 9, 21, 9, 0, 0, 0, ZoneOffset.UTC);
    EventAttendee attendee = new EventAttendee(5L, 7L, 9L, from, null, EventAttendeeResponse.ACCEPTED);

    Assertions.assertEquals(from, attendee.getFromOccurrenceId());
    Assertions.assertEquals(EventAttendeeResponse.ACCEPTED, attendee.getResponse());
    Assertions.assertNull(attendee.getResponseDate());
  }

}
