/*
 * Tests the notification a plugin builds when an event reaches capacity. Each test creates an
 * event through the inherited fixtures (identities, `spaceCalendar` and the agenda services),
 * optionally changes it, then calls `notify`, which feeds the event id and an optional occurrence
 * date to a freshly built plugin. The tests check the recipients, the owner parameters (title,
 * owner id, occurrence id, links) and a null result when the event is cancelled or absent. One
 * test marks a shared fixture identity deleted and restores it in a `finally` block so later tests
 * see it unchanged.
 */
package org.welvelix.agenda.service.notification.plugin;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.notification.plugin.EventCapacityReachedNotificationPlugin;
import org.welvelix.agenda.service.BaseAgendaEventTest;
import org.welvelix.agenda.util.AgendaDateUtils;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.notification.impl.NotificationContextImpl;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.social.core.identity.model.Identity;
import org.junit.Assert;
import org.junit.Test;

public class EventCapacityReachedNotificationPluginTest extends BaseAgendaEventTest {

  /**
   * Remote id expected among the recipients as the space manager; the second test also resolves it
   * through the "organization" provider to make it the creator.
   */
  private static final String SPACE_MANAGER = "root";

  /**
   * A creator is told it happened, and so are the space managers.
   */
  @Test
  public void testTheCreatorAndTheSpaceManagersAreTold() throws Exception {
    // The creator is testuser1, while `spaceEvent` invites testuser2 and testuser3; those
    // attendees must not show up in the recipients below.
    Event event = spaceEvent(Long.parseLong(testuser1Identity.getId()), false);

    NotificationInfo notification = notify(event.getId(), null);
    
    Assert.assertNotNull(notification);
    
    // Comparing whole lists checks order and exclusivity: the creator comes first, then the
    // manager, and nobody else.
    Assert.assertEquals(List.of(testuser1Identity.getRemoteId(), SPACE_MANAGER), notification.getSendToUserIds());
    Assert.assertEquals(event.getSummary(), notification.getValueOwnerParameter("eventTitle"));
    Assert.assertEquals(String.valueOf(spaceCalendar.getOwnerId()), notification.getValueOwnerParameter("ownerId"));
    Assert.assertTrue(notification.getValueOwnerParameter("Url").endsWith("?eventId=" + event.getId()));
    Assert.assertTrue(notification.getValueOwnerParameter("webUrl").endsWith("?eventId=" + event.getId()));
    // With no filled date passed, no occurrence id is set and both links above use the plain
    // `eventId` form.
    Assert.assertNull(notification.getValueOwnerParameter("eventOccurrenceId"));
  }

  /**
   * When the creator is also an organiser, they are told once.
   */
  @Test
  public void testACreatorWhoManagesTheSpaceIsToldOnce() throws Exception {
    // the creator is here the space manager, who would otherwise be added a
    // second time
    Identity manager = identityManager.getOrCreateIdentity("organization", SPACE_MANAGER);
    Event event = spaceEvent(Long.parseLong(manager.getId()), false);

    NotificationInfo notification = notify(event.getId(), null);

    Assert.assertNotNull(notification);
    // A single entry shows the creator and the manager are merged when they are the same user.
    Assert.assertEquals(List.of(SPACE_MANAGER), notification.getSendToUserIds());
  }

  /**
   * A deleted identity must not be told.
   */
  @Test
  public void testADeletedCreatorIsNotTold() throws Exception {
    Event event = spaceEvent(Long.parseLong(testuser3Identity.getId()), false);
    // The identity is marked deleted only after the event exists, so the creation itself is
    // unaffected and only the plugin's lookup at notify time sees the deleted flag.
    testuser3Identity.setDeleted(true);
    identityManager.updateIdentity(testuser3Identity);
    try {
      NotificationInfo notification = notify(event.getId(), null);
      Assert.assertNotNull(notification);
      Assert.assertEquals(List.of(SPACE_MANAGER), notification.getSendToUserIds());
    } finally {
      // Restores the shared fixture identity even if an assertion fails, so other tests still see
      // an active testuser3.
      testuser3Identity.setDeleted(false);
      identityManager.updateIdentity(testuser3Identity);
    }
  }

  /**
   * An event of a personal calendar has no space managers: only its creator is
   * told.
   */
  @Test
  public void testAnEventOfAPersonalCalendarIsToldToItsCreatorAlone() throws Exception {
    ZonedDateTime start = ZonedDateTime.now().plusDays(1).withNano(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setRecurrence(null);
    // Unlike `spaceEvent`, the calendar id from `newEventInstance` is kept rather than replaced by
    // `spaceCalendar`, and only testuser2 is invited.
    event = createEvent(event, Long.parseLong(testuser1Identity.getId()), testuser2Identity);

    NotificationInfo notification = notify(event.getId(), null);
    Assert.assertNotNull(notification);
    Assert.assertEquals(List.of(testuser1Identity.getRemoteId()), notification.getSendToUserIds());
  }

  /**
   * "View event" of a series targets the date that filled up, and not its master.
   */
  @Test
  public void testOnASeriesTheLinksOpenTheDateThatFilledUp() throws Exception {
    Event series = spaceEvent(Long.parseLong(testuser1Identity.getId()), true);
    // Index 2 is the third occurrence in the window `occurrenceIds` queries, so the default
    // recurrence must yield at least three dates between one day before and three days after the
    // start.
    ZonedDateTime filledDate = occurrenceIds(series).get(2);

    NotificationInfo notification = notify(series.getId(), filledDate);
    Assert.assertNotNull(notification);
    // The expected id is the filled date written as an RFC 3339 string in UTC, so the parameter
    // and the link suffixes can be compared as plain strings.
    String occurrenceId = AgendaDateUtils.toRFC3339Date(filledDate, ZoneOffset.UTC);
    Assert.assertEquals(occurrenceId, notification.getValueOwnerParameter("eventOccurrenceId"));
    Assert.assertTrue(notification.getValueOwnerParameter("Url")
                                  .endsWith("?parentId=" + series.getId() + "&occurrenceId=" + occurrenceId));
    Assert.assertTrue(notification.getValueOwnerParameter("webUrl")
                                  .endsWith("?parentId=" + series.getId() + "&occurrenceId=" + occurrenceId));
  }

  /**
   * A date can have its own title, which then names it.
   */
  @Test
  public void testOnASeriesADateWithATitleOfItsOwnIsNamedByIt() throws Exception {
    long creatorId = Long.parseLong(testuser1Identity.getId());
    Event series = spaceEvent(creatorId, true);
    List<ZonedDateTime> dates = occurrenceIds(series);

    // Turns the third date into an exceptional occurrence, a separate event whose summary can
    // differ from the series.
    Event date = agendaEventService.saveEventExceptionalOccurrence(series.getId(), dates.get(2));
    date.setSummary("The date's own title");
    // Sends the date's stored attendees back with the update, so only the summary set above is
    // meant to change.
    agendaEventService.updateEvent(date,
                                   agendaEventAttendeeService.getEventAttendees(date.getId()).getEventAttendees(),
                                   null,
                                   null,
                                   null,
                                   REMOTE_EVENT,
                                   false,
                                   creatorId);

    // The context still carries the series id; the plugin is expected to find the exceptional
    // occurrence from the date alone.
    NotificationInfo notification = notify(series.getId(), dates.get(2));
    Assert.assertNotNull(notification);
    Assert.assertEquals("The date's own title", notification.getValueOwnerParameter("eventTitle"));
    Assert.assertEquals(String.valueOf(series.getId()), notification.getValueOwnerParameter("eventId")); // the series stays, as
                                                                                                         // identifier

    // a date without a title of its own keeps the series' one
    NotificationInfo other = notify(series.getId(), dates.get(1));
    Assert.assertNotNull(other);
    Assert.assertEquals(series.getSummary(), other.getValueOwnerParameter("eventTitle"));
  }

  /**
   * An event no longer confirmed is told nothing.
   */
  @Test
  public void testNobodyIsToldOnAnEventNoLongerConfirmed() throws Exception {
    long creatorId = Long.parseLong(testuser1Identity.getId());
    Event event = spaceEvent(creatorId, false);
    event.setStatus(EventStatus.CANCELLED);
    // The cancelled status must be persisted because the plugin reloads the event by id and does
    // not use this in-memory object.
    agendaEventService.updateEvent(event,
                                   agendaEventAttendeeService.getEventAttendees(event.getId()).getEventAttendees(),
                                   null,
                                   null,
                                   null,
                                   REMOTE_EVENT,
                                   false,
                                   creatorId);

    Assert.assertNull(notify(event.getId(), null));
  }

  /**
   * An event deleted in the meantime is told nothing.
   */
  @Test
  public void testNobodyIsToldOnAnEventGone() {
    long goneEventId = Long.MAX_VALUE;
    // Guards the premise that no stored event has this id, so a null below really comes from a
    // missing event.
    Assert.assertNull(agendaEventService.getEventById(goneEventId));

    Assert.assertNull(notify(goneEventId, null));
  }

  /**
   * Creates an event that starts a day from now, lasts an hour, sits on `spaceCalendar`, and
   * invites testuser2 and testuser3; the recurrence from `newEventInstance` is kept only when
   * `recurring` is true.
   */
  private Event spaceEvent(long creatorId, boolean recurring) throws Exception {
    ZonedDateTime start = ZonedDateTime.now().plusDays(1).withNano(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setCalendarId(spaceCalendar.getId());
    if (!recurring) {
      event.setRecurrence(null);
    }
    return createEvent(event, creatorId, testuser2Identity, testuser3Identity);
  }

  /**
   * Expands the series from one day before its start to three days after it, in the series' own
   * time zone, and keeps each occurrence's id, which is its date.
   */
  private List<ZonedDateTime> occurrenceIds(Event series) {
    return agendaEventService.getEventOccurrencesInPeriod(series,
                                                          series.getStart().minusDays(1),
                                                          series.getStart().plusDays(3),
                                                          series.getTimeZoneId(),
                                                          10)
                             .stream()
                             .map(occurrence -> occurrence.getOccurrence().getId())
                             .toList();
  }

  private NotificationInfo notify(long eventId, ZonedDateTime filledDate) {
    NotificationContext ctx = NotificationContextImpl.cloneInstance()
                                                     .append(NotificationUtils.CAPACITY_REACHED_EVENT_ID, eventId);
    // Without a date the context has no occurrence key at all, which is the case the non-series
    // tests rely on.
    if (filledDate != null) {
      ctx.append(NotificationUtils.EVENT_OCCURRENCE_ID, filledDate);
    }

    // The plugin constructor takes its key from these init params, so each call supplies the key
    // under the expected parameter name.
    InitParams initParams = new InitParams();
    ValueParam value = new ValueParam();
    value.setName("agenda.notification.plugin.key");
    value.setValue("EventCapacityReachedNotificationPlugin");
    initParams.addParam(value);

    // A new plugin is built for each call from the base test's services; a null from
    // `makeNotification` means no notification is produced.
    return new EventCapacityReachedNotificationPlugin(initParams,
                                                      identityManager,
                                                      spaceService,
                                                      agendaEventService,
                                                      agendaCalendarService).makeNotification(ctx);
  }

}
