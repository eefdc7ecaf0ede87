/*
 * Tests that CalendarEventsSelector chooses cached entries by the calendar id of the cached event,
 * and that it keeps its equality, hash code and selection through Java serialization. Helpers
 * build bare events, wrap them in cache-info stubs and send an object through an in-memory byte
 * stream and back.
 */
package org.welvelix.agenda.storage.cached;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.welvelix.agenda.model.Event;
import org.welvelix.services.cache.ObjectCacheInfo;
import org.junit.jupiter.api.Test;

class CalendarEventsSelectorTest {

  @Test
  void selectsTheEventsOfItsCalendarOnly() {
    CalendarEventsSelector selector = new CalendarEventsSelector(3L);

    // An event of the calendar is selected...
    assertTrue(selector.select(1L, info(event(3L))));
    // ... another one and a not cached one aren't.
    assertFalse(selector.select(2L, info(event(4L))));
    assertFalse(selector.select(5L, info(null)));
  }

  @Test
  void travelsAsTheSameSelection() throws Exception {
    CalendarEventsSelector selector = new CalendarEventsSelector(3L);

    // The selector must come back from serialization equal to itself.
    Object received = overTheWire(selector);

    assertEquals(selector, received);
    assertEquals(selector.hashCode(), received.hashCode());
    // A selector for another calendar id must not be equal, so equality rests on the id and not
    // just on the type.
    assertNotEquals(selector, new CalendarEventsSelector(4L));

    // The deserialized selector still selects the events of its calendar.
    assertTrue(((CalendarEventsSelector) received).select(1L, info(event(3L))));
  }

  /**
   * Only the calendar id is set, as that is the field the selector is checked against.
   */
  private static Event event(long calendarId) {
    Event event = new Event();
    event.setCalendarId(calendarId);
    return event;
  }

  /**
   * get hands back the given event unchanged, null included, so a test can offer an entry holding
   * no event.
   */
  private static ObjectCacheInfo<Event> info(Event event) {
    return new ObjectCacheInfo<Event>() {
      public long getExpireTime() {
        return -1;
      }

      @Override
      public Event get() {
        return event;
      }
    };
  }

  /**
   * The output stream is closed before toByteArray is taken, which flushes every written byte so
   * the read never meets a cut-off stream.
   */
  private static Object overTheWire(Object value) throws IOException, ClassNotFoundException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(value);
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      return in.readObject();
    }
  }
}
