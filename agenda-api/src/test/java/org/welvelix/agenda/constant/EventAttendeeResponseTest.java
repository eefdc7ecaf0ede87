/*
 * Pins the order of the attendee answer constants and checks that the WAITING answer converts to
 * its value and back, so that stored ordinals and text values keep reading as the same answers.
 */
package org.welvelix.agenda.constant;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class EventAttendeeResponseTest {

  @Test
  void theStoredOrdinalsDoNotMove() {
    // The ordinal is what is stored: WAITING must not take the place of an
    // existing answer.
    Assertions.assertArrayEquals(new EventAttendeeResponse[] { EventAttendeeResponse.NEEDS_ACTION,
                                                               EventAttendeeResponse.ACCEPTED,
                                                               EventAttendeeResponse.DECLINED,
                                                               EventAttendeeResponse.TENTATIVE,
                                                               EventAttendeeResponse.WAITING },
                                 EventAttendeeResponse.values());
    // WAITING sits after the four earlier answers, at index 4.
    Assertions.assertEquals(4, EventAttendeeResponse.WAITING.ordinal());
  }

  @Test
  void theWaitingAnswerReadsBackFromItsValue() {
    Assertions.assertEquals("WAITING", EventAttendeeResponse.WAITING.getValue());
    Assertions.assertEquals(EventAttendeeResponse.WAITING, EventAttendeeResponse.fromValue("WAITING"));
    // The value need not equal the constant name: NEEDS_ACTION reads back from the hyphenated
    // "NEEDS-ACTION".
    Assertions.assertEquals(EventAttendeeResponse.NEEDS_ACTION, EventAttendeeResponse.fromValue("NEEDS-ACTION"));
  }

}
