/*
 * Checks how an attendee list picks the rows that apply to one occurrence date: a row holds from
 * its start date, inclusive, up to its end date, exclusive, and a missing bound leaves that side
 * open.
 */
package org.welvelix.agenda.model;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class EventAttendeeListTest {

  private static final ZonedDateTime FIRST  = ZonedDateTime.of(2026, 11, 2, 9, 0, 0, 0, ZoneOffset.UTC);

  /**
   * Three dates one day apart, so each bound can be tested just before, on and after it.
   */
  private static final ZonedDateTime SECOND = FIRST.plusDays(1);

  private static final ZonedDateTime THIRD  = FIRST.plusDays(2);

  @Test
  void aLoneRowIsNotAnAttendeeOfADateBeforeItsRange() {
    // The range starts on its first occurrence; a null date matches every row.
    EventAttendee row = row(SECOND, null);
    EventAttendeeList list = new EventAttendeeList(List.of(row));

    Assertions.assertEquals(List.of(), list.getEventAttendees(FIRST));
    Assertions.assertEquals(List.of(row), list.getEventAttendees(SECOND));
    Assertions.assertEquals(List.of(row), list.getEventAttendees(THIRD));
    // The cast selects the ZonedDateTime parameter for the null argument.
    Assertions.assertEquals(List.of(row), list.getEventAttendees((ZonedDateTime) null));
  }

  @Test
  void aLoneRowIsNotAnAttendeeOfTheDateItIsCappedAt() {
    // The upper bound is exclusive.
    EventAttendee row = row(null, SECOND);
    EventAttendeeList list = new EventAttendeeList(List.of(row));

    Assertions.assertEquals(List.of(row), list.getEventAttendees(FIRST));
    Assertions.assertEquals(List.of(), list.getEventAttendees(SECOND));
  }

  private static EventAttendee row(ZonedDateTime from, ZonedDateTime until) {
    // Ids, answer and response date are fixed, so only the range varies between tests.
    return new EventAttendee(1L, 10L, 100L, from, until, EventAttendeeResponse.ACCEPTED, null);
  }

}
