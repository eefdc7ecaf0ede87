/*
 * Tests that the capacity-reached listener, called directly with an event id and an optional
 * filled date, posts one web notification to the event creator and one to the space manager
 * "root", and posts none when the event is cancelled or does not exist. Each test creates an event
 * in the space calendar through spaceEvent, reads badge counts, fires the listener through
 * reached, then compares counts and reads the notification back with capacityReachedOf. For a
 * recurring series, and for a date of a series stored as an exceptional occurrence, the filled
 * date is expected as an RFC 3339 UTC occurrence id. That id is also expected in a web URL of the
 * form ?parentId=…&occurrenceId=… instead of ?eventId=….
 */
package org.welvelix.agenda.listener;

import static org.junit.Assert.*;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.service.BaseAgendaEventTest;
import org.welvelix.agenda.util.AgendaDateUtils;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.WebNotificationFilter;
import org.welvelix.commons.api.notification.service.WebNotificationService;
import org.welvelix.services.listener.Asynchronous;
import org.junit.Test;

public class AgendaEventCapacityReachedListenerTest extends BaseAgendaEventTest {

  /**
   * The tests expect this user to receive the manager copy of the notification, next to the
   * creator testuser1.
   */
  private static final String SPACE_MANAGER = "root";

  @Test
  public void testTheListenerIsAsynchronous() {
    // Only the annotation is checked here; the other tests call onEvent directly, so they run
    // synchronously whatever the annotation says.
    assertTrue(AgendaEventCapacityReachedListener.class.isAnnotationPresent(Asynchronous.class));
  }

  @Test
  public void testTheCreatorAndTheSpaceManagerAreToldTheEventFilledUp() throws Exception {
    // A single, non-recurring event created by testuser1, so the expected occurrence id is null.
    Event event = spaceEvent(false);

    WebNotificationService webNotificationService =
                                                  (WebNotificationService) container.getComponentInstanceOfType(WebNotificationService.class);
    // Counts are taken just before the listener fires, so the assertions measure only its effect
    // and not notifications left by createEvent or by earlier tests.
    int creatorBefore = webNotificationService.getNumberOnBadge(testuser1Identity.getRemoteId());
    int managerBefore = webNotificationService.getNumberOnBadge(SPACE_MANAGER);

    // When
    reached(event.getId(), null);

    // Then
    assertEquals(creatorBefore + 1, webNotificationService.getNumberOnBadge(testuser1Identity.getRemoteId()));
    // Exactly one new badge each: the creator and the manager are each told once.
    assertEquals(managerBefore + 1, webNotificationService.getNumberOnBadge(SPACE_MANAGER));

    NotificationInfo notification = capacityReachedOf(webNotificationService,
                                                      testuser1Identity.getRemoteId(),
                                                      event.getId());
    // The title comes from the event summary, and the link opens the event by its own id because
    // there is no occurrence.
    assertEquals(event.getSummary(), notification.getValueOwnerParameter("eventTitle"));
    assertTrue(notification.getValueOwnerParameter("webUrl").endsWith("?eventId=" + event.getId()));
    assertNull(notification.getValueOwnerParameter("eventOccurrenceId"));

    // The manager's notification uses the same plugin key and event id; its parameters are already
    // checked on the creator's copy.
    assertNotNull(capacityReachedOf(webNotificationService,
                                    SPACE_MANAGER,
                                    event.getId()));
  }

  @Test
  public void testOnASeriesTheNotificationOpensTheDateThatFilledUp() throws Exception {
    Event series = spaceEvent(true);
    // Index 1 takes the second occurrence the service returns, so the series must produce at least
    // two occurrences in the window built by occurrenceIds.
    ZonedDateTime filledDate = occurrenceIds(series).get(1);

    WebNotificationService webNotificationService =
                                                  (WebNotificationService) container.getComponentInstanceOfType(WebNotificationService.class);

    // When
    reached(series.getId(), filledDate);

    // Then
    NotificationInfo notification = capacityReachedOf(webNotificationService,
                                                      testuser1Identity.getRemoteId(),
                                                      series.getId());
    // The expected id is formatted in UTC, so the comparison holds whatever time zone the series
    // uses.
    String occurrenceId = AgendaDateUtils.toRFC3339Date(filledDate, ZoneOffset.UTC);
    assertEquals(occurrenceId, notification.getValueOwnerParameter("eventOccurrenceId"));
    assertTrue(notification.getValueOwnerParameter("webUrl")
                         .endsWith("?parentId=" + series.getId() + "&occurrenceId=" + occurrenceId));
  }

  @Test
  public void testOnAStoredDateTheNotificationNamesTheSeriesAndTheDate() throws Exception {
    // The same second date is stored as its own event, which gets a new id distinct from the
    // series.
    Event series = spaceEvent(true);
    ZonedDateTime filledDate = occurrenceIds(series).get(1);

    // Given an occurrence of this series stored as an exceptional occurrence
    Event date = agendaEventService.saveEventExceptionalOccurrence(series.getId(), filledDate);

    WebNotificationService webNotificationService =
                                                  (WebNotificationService) container.getComponentInstanceOfType(WebNotificationService.class);

    // When
    reached(date.getId(), filledDate);

    // Then
    NotificationInfo notification = capacityReachedOf(webNotificationService,
                                                      testuser1Identity.getRemoteId(),
                                                      date.getId());
    String occurrenceId = AgendaDateUtils.toRFC3339Date(filledDate, ZoneOffset.UTC);
    assertEquals(occurrenceId, notification.getValueOwnerParameter("eventOccurrenceId"));
    assertTrue(notification.getValueOwnerParameter("webUrl")
                         .endsWith("?parentId=" + series.getId() + "&occurrenceId=" + occurrenceId));
  }

  @Test
  public void testNobodyIsToldOnAnEventNoLongerConfirmed() throws Exception {
    Event event = spaceEvent(false);
    // Given the event was cancelled
    event.setStatus(EventStatus.CANCELLED);
    // The current attendee list is passed back unchanged, so the status change to CANCELLED is the
    // only thing this update alters.
    agendaEventService.updateEvent(event,
                                   agendaEventAttendeeService.getEventAttendees(event.getId()).getEventAttendees(),
                                   null,
                                   null,
                                   null,
                                   REMOTE_EVENT,
                                   false,
                                   Long.parseLong(testuser1Identity.getId()));

    WebNotificationService webNotificationService =
                                                  (WebNotificationService) container.getComponentInstanceOfType(WebNotificationService.class);
    // Read after the cancelling update, so any notification that update sends is not counted
    // against the listener.
    int creatorBefore = webNotificationService.getNumberOnBadge(testuser1Identity.getRemoteId());
    int managerBefore = webNotificationService.getNumberOnBadge(SPACE_MANAGER);

    // When
    reached(event.getId(), null);

    // Then
    assertEquals(creatorBefore, webNotificationService.getNumberOnBadge(testuser1Identity.getRemoteId()));
    assertEquals(managerBefore, webNotificationService.getNumberOnBadge(SPACE_MANAGER));
  }

  @Test
  public void testNobodyIsToldOnAnEventGone() throws Exception {
    // No event exists under this id, and the next line checks that before the listener is fired
    // with it.
    long goneEventId = Long.MAX_VALUE;
    assertNull(agendaEventService.getEventById(goneEventId));

    WebNotificationService webNotificationService =
                                                  (WebNotificationService) container.getComponentInstanceOfType(WebNotificationService.class);
    int creatorBefore = webNotificationService.getNumberOnBadge(testuser1Identity.getRemoteId());
    int managerBefore = webNotificationService.getNumberOnBadge(SPACE_MANAGER);

    // When
    reached(goneEventId, null);

    // Then
    assertEquals(creatorBefore, webNotificationService.getNumberOnBadge(testuser1Identity.getRemoteId()));
    assertEquals(managerBefore, webNotificationService.getNumberOnBadge(SPACE_MANAGER));
  }

  private Event spaceEvent(boolean recurring) throws Exception {
    // The event starts one hour long, one day from now.
    ZonedDateTime start = ZonedDateTime.now().plusDays(1).withNano(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    // Given an event posted in the space
    event.setCalendarId(spaceCalendar.getId());
    // Without this, the event keeps the recurrence newEventInstance gives it and becomes a series.
    if (!recurring) {
      event.setRecurrence(null);
    }
    // testuser1 is the creator, and testuser2 and testuser3 are invited.
    return createEvent(event,
                       Long.parseLong(testuser1Identity.getId()),
                       testuser2Identity,
                       testuser3Identity);
  }

  /**
   * Asks for at most 10 occurrences between one day before and three days after the series start,
   * and keeps each occurrence's id, which is its date.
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

  private void reached(long eventId, ZonedDateTime filledDate) throws Exception {
    // The event id is the source and the filled date is the data; the date is null for a single
    // event.
    new AgendaEventCapacityReachedListener(container).onEvent(new org.welvelix.services.listener.Event<>("exo.agenda.event.capacity.reached",
                                                                                                            eventId,
                                                                                                            filledDate));
  }

  /**
   * Scans only the first 50 notifications of the user for the capacity-reached plugin and the
   * given event id, and returns null when none matches.
   */
  private NotificationInfo capacityReachedOf(WebNotificationService webNotificationService,
                                             String username,
                                             long eventId) {
    return webNotificationService.getNotificationInfos(new WebNotificationFilter(username), 0, 50)
                                 .stream()
                                 .filter(info -> "EventCapacityReachedNotificationPlugin".equals(info.getKey().getId()))
                                 .filter(info -> String.valueOf(eventId).equals(info.getValueOwnerParameter("eventId")))
                                 .findFirst()
                                 .orElse(null);
  }

}
