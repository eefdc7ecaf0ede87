/*
 * Checks that a calendar created with the eighth constructor argument set takes on the colour of a
 * later calendar made for a space owner. The same kind of calendar made for a user owner keeps its
 * own colour. It also checks that broadcasting the calendar-deleted event with that calendar as
 * source removes it.
 */
package org.welvelix.agenda.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.welvelix.agenda.model.Calendar;
import org.junit.Test;

public class AgendaCalendarSubscriptionTest extends BaseAgendaEventTest {

  @Test
  public void aSpaceSubscriptionFollowsTheSpaceColourAndGoesWithItsCalendar() {
    long spaceId = spaceCalendar.getOwnerId();
    // Only the two calendars checked later are created with the eighth argument set to true. Both
    // start out black.
    Calendar subscription = agendaCalendarService.createCalendar(new Calendar(0, spaceId, false, "s", null, "#000000", null, true));
    Calendar personal = agendaCalendarService.createCalendar(new Calendar(0,
                                                                          calendar.getOwnerId(),
                                                                          false,
                                                                          "p",
                                                                          null,
                                                                          "#000000",
                                                                          null,
                                                                          true));

    // The two red calendars created here lack the eighth argument.
    agendaCalendarService.createCalendar(new Calendar(0, spaceId, false, "space", null, "#E53935", null));
    agendaCalendarService.createCalendar(new Calendar(0, calendar.getOwnerId(), false, "user", null, "#E53935", null));
    // The colours are read back in a new transaction.
    restartTransaction();
    assertEquals("#E53935", agendaCalendarService.getCalendarById(subscription.getId()).getColor());
    // Only a space calendar is followed.
    assertEquals("#000000", agendaCalendarService.getCalendarById(personal.getId()).getColor());

    // The event's source is the calendar itself, and its data is null.
    listenerService.broadcast("exo.agenda.calendar.deleted", subscription, null);
    restartTransaction();
    assertNull(agendaCalendarService.getCalendarById(subscription.getId()));
  }
}
