/*
 * Tests the notification a plugin builds when an attendee is promoted to a confirmed participant.
 * Each test creates an event with the promoted identity invited, then calls `notify`, which wraps
 * an in-memory accepted attendee in an `EventAttendeePromotion` and passes it to a freshly built
 * plugin. The assertions cover who receives the notification (a user's remote id or a guest's
 * address), the title, link, guest and all-day parameters, and a null result for a cancelled or
 * absent event. The first promoted date and the count of other dates travel in the promotion and
 * are read back as owner parameters.
 */
package org.welvelix.agenda.service.notification.plugin;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeePromotion;
import org.welvelix.agenda.notification.plugin.EventParticipationConfirmedNotificationPlugin;
import org.welvelix.agenda.service.BaseAgendaEventTest;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.notification.impl.NotificationContextImpl;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.social.core.identity.model.Identity;
import org.junit.Assert;
import org.junit.Test;

public class EventParticipationConfirmedNotificationPluginTest extends BaseAgendaEventTest {

  /**
   * A promoted user is told through their account.
   */
  @Test
  public void testAUserIsToldThroughTheirAccount() throws Exception {
    Event event = singleEvent(testuser2Identity);

    // A null first date, zero other dates and a false open-ended flag describe a promotion on a
    // single, non-recurring event.
    NotificationInfo notification = notify(event.getId(), testuser2Identity, null, 0, false);

    Assert.assertNotNull(notification);
    // Only the promoted attendee is told, not the creator, testuser1.
    Assert.assertEquals(List.of(testuser2Identity.getRemoteId()), notification.getSendToUserIds());
    Assert.assertEquals(event.getSummary(), notification.getValueOwnerParameter("eventTitle"));
    Assert.assertTrue(notification.getValueOwnerParameter("Url").endsWith("?eventId=" + event.getId()));
    Assert.assertNull(notification.getValueOwnerParameter("eventOccurrenceId"));
    Assert.assertEquals("false", notification.getValueOwnerParameter("isGuest"));
  }

  /**
   * A guest is told through the address the invitation went to, not through a
   * user id.
   */
  @Test
  public void testAGuestIsToldThroughTheAddressTheInvitationWentTo() throws Exception {
    String guestEmail = "promoted.guest@example.com";
    // The guest's remote id is the email address, and the assertion message points at the provider
    // registration if the lookup returns null.
    Identity guest = identityManager.getOrCreateIdentity("GUEST_USER", guestEmail);
    Assert.assertNotNull("the guest identity provider must be registered", guest);

    Event event = singleEvent(guest);

    NotificationInfo notification = notify(event.getId(), guest, null, 0, false);

    Assert.assertNotNull(notification);
    // The recipient is the email string itself, not an account name.
    Assert.assertEquals(List.of(guestEmail), notification.getSendToUserIds());
    Assert.assertEquals("true", notification.getValueOwnerParameter("isGuest"));
  }

  /**
   * An event no longer confirmed is told nothing.
   */
  @Test
  public void testNobodyIsToldOnAnEventNoLongerConfirmed() throws Exception {
    Event event = singleEvent(testuser2Identity);
    long creatorId = Long.parseLong(testuser1Identity.getId());
    event.setStatus(EventStatus.CANCELLED);
    // The cancellation must be stored because the plugin reloads the event by id.
    agendaEventService.updateEvent(event,
                                   agendaEventAttendeeService.getEventAttendees(event.getId()).getEventAttendees(),
                                   null,
                                   null,
                                   null,
                                   REMOTE_EVENT,
                                   false,
                                   creatorId);

    Assert.assertNull(notify(event.getId(), testuser2Identity, null, 0, false));
  }

  /**
   * An event deleted in the meantime is told nothing.
   */
  @Test
  public void testNobodyIsToldOnAnEventGone() {
    long goneEventId = Long.MAX_VALUE;
    // Guards the premise that no stored event has this id.
    Assert.assertNull(agendaEventService.getEventById(goneEventId));

    Assert.assertNull(notify(goneEventId, testuser2Identity, null, 0, false));
  }

  /**
   * An all-day date is notified as its own day, even in a timezone west of UTC.
   */
  @Test
  public void testAnAllDayDateIsStoredAsItsDayWestOfUtc() throws Exception {
    ZoneId newYork = ZoneId.of("America/New_York");
    // The start is taken two days ahead in New York time, and the same value is used as the end
    // for an all-day event.
    ZonedDateTime start = ZonedDateTime.now(newYork).plusDays(2).withNano(0);
    Event allDay = newEventInstance(start, start, true);
    allDay.setTimeZoneId(newYork);
    // The recurrence from `newEventInstance` is kept here, so the event is a series with
    // occurrences.
    Event series = createEvent(allDay, Long.parseLong(testuser1Identity.getId()), testuser2Identity);

    List<Event> occurrences = agendaEventService.getEventOccurrencesInPeriod(series,
                                                                             start.minusDays(1),
                                                                             start.plusDays(3),
                                                                             newYork,
                                                                             10);
    // The second occurrence in the window plays the first promoted date, and the single date
    // assumed after it is passed as `otherDates` 1.
    Event firstPromoted = occurrences.get(1);
    NotificationInfo notification = notify(series.getId(), testuser2Identity, firstPromoted.getOccurrence().getId(), 1, false);

    Assert.assertNotNull(notification);
    Assert.assertEquals("true", notification.getValueOwnerParameter("allDay"));
    // Expects the occurrence's own local day as `LocalDate.toString` writes it; west of UTC, a UTC
    // midnight shown in local time falls on the previous day, so a date shifted that way would
    // fail here.
    Assert.assertEquals(firstPromoted.getStart().toLocalDate().toString(), notification.getValueOwnerParameter("startDate"));
    // The count passed in comes back as the string "1".
    Assert.assertEquals("1", notification.getValueOwnerParameter("otherDates"));
  }

  /**
   * Builds a one-hour, non-recurring event created by testuser1 with the given identity as its
   * only invitee.
   */
  private Event singleEvent(Identity attendee) throws Exception {
    ZonedDateTime start = ZonedDateTime.now().plusDays(1).withNano(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setRecurrence(null);
    return createEvent(event, Long.parseLong(testuser1Identity.getId()), attendee);
  }

  private NotificationInfo notify(long eventId,
                                  Identity identity,
                                  ZonedDateTime firstDate,
                                  int otherDates,
                                  boolean openEnded) {
    // The attendee record exists only in memory and is never read from the store; its response is
    // ACCEPTED, and its starting occurrence is the given date, or none when null.
    EventAttendee promoted = new EventAttendee(0L, eventId, Long.parseLong(identity.getId()), EventAttendeeResponse.ACCEPTED);
    promoted.setFromOccurrenceId(firstDate);

    // Every call in this class passes `false` for `openEnded`, so only bounded promotions are
    // exercised.
    NotificationContext ctx = NotificationContextImpl.cloneInstance()
                                                     .append(NotificationUtils.EVENT_PROMOTION,
                                                             new EventAttendeePromotion(promoted, otherDates, openEnded));

    InitParams initParams = new InitParams();
    ValueParam value = new ValueParam();
    value.setName("agenda.notification.plugin.key");
    value.setValue("EventParticipationConfirmedNotificationPlugin");
    initParams.addParam(value);

    // Unlike the capacity plugin, this one is built without the space service.
    return new EventParticipationConfirmedNotificationPlugin(initParams,
                                                             identityManager,
                                                             agendaEventService,
                                                             agendaCalendarService).makeNotification(ctx);
  }

}
