/*
 * Tests the listener that handles a waiting attendee promoted to accepted, by firing it directly
 * with the waiting attendee as source and an EventAttendeePromotion as data. The promotion holds
 * the accepted attendee, the first date it was promoted from, a count of other dates and an
 * open-ended flag. Two notifications are expected: the creator testuser1 gets a reply notification
 * marked ACCEPTED, and the promoted testuser4 gets a participation confirmation. The confirmation
 * carries the title, link, start date, other-dates count and open-ended flag. On a series both
 * notifications point to the first promoted date, and on a date stored as an exceptional
 * occurrence they point to that stored date. A cancelled or missing event changes no badge.
 * replyNotificationOf and confirmationOf read the notifications back and fail the test when none
 * is found.
 */
package org.welvelix.agenda.listener;

import static org.junit.Assert.*;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeePromotion;
import org.welvelix.agenda.service.BaseAgendaEventTest;
import org.welvelix.agenda.util.AgendaDateUtils;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.WebNotificationFilter;
import org.welvelix.commons.api.notification.service.WebNotificationService;
import org.welvelix.services.listener.Asynchronous;
import org.junit.Test;

public class AgendaEventPromotedListenerTest extends BaseAgendaEventTest {

  @Test
  public void testPromotionTellsTheCreatorTheAttendeeWillParticipate() throws Exception {
    // A single event starting now, created by testuser1 with testuser4 and testuser5 invited.
    ZonedDateTime start = ZonedDateTime.now().withNano(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setRecurrence(null);
    event = createEvent(event,
                        Long.parseLong(testuser1Identity.getId()),
                        testuser4Identity,
                        testuser5Identity);

    WebNotificationService webNotificationService =
                                                  (WebNotificationService) container.getComponentInstanceOfType(WebNotificationService.class);
    // The creator's badge is read just before the promotion, so the assertion counts only the
    // listener's notification.
    int initialNotificationsSize = webNotificationService.getNumberOnBadge(testuser1Identity.getRemoteId());

    // When
    promote(event.getId(), Long.parseLong(testuser4Identity.getId()), null);

    // Then
    assertEquals(initialNotificationsSize + 1, webNotificationService.getNumberOnBadge(testuser1Identity.getRemoteId()));
    NotificationInfo notification = replyNotificationOf(webNotificationService, event.getId());
    // The reply is expected to report the attendee as ACCEPTED and to name the promoted identity
    // by its profile full name.
    assertEquals(EventAttendeeResponse.ACCEPTED.name(), notification.getValueOwnerParameter("eventResponse"));
    assertEquals(testuser4Identity.getProfile().getFullName(), notification.getValueOwnerParameter("participantName"));
  }

  @Test
  public void testPromotionConfirmsTheParticipationOfTheAttendee() throws Exception {
    ZonedDateTime start = ZonedDateTime.now().withNano(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setRecurrence(null);
    event = createEvent(event,
                        Long.parseLong(testuser1Identity.getId()),
                        testuser4Identity,
                        testuser5Identity);

    WebNotificationService webNotificationService =
                                                  (WebNotificationService) container.getComponentInstanceOfType(WebNotificationService.class);
    // This time it is the promoted attendee's badge that is watched, not the creator's.
    int initialNotificationsSize = webNotificationService.getNumberOnBadge(testuser4Identity.getRemoteId());

    // When
    promote(event.getId(), Long.parseLong(testuser4Identity.getId()), null, 0, false);

    // Then
    assertEquals(initialNotificationsSize + 1, webNotificationService.getNumberOnBadge(testuser4Identity.getRemoteId()));
    NotificationInfo notification = confirmationOf(webNotificationService, event.getId());
    assertEquals(event.getSummary(), notification.getValueOwnerParameter("eventTitle"));
    // Without an occurrence the link opens the event by its own id and no occurrence id is set.
    assertTrue(notification.getValueOwnerParameter("webUrl").endsWith("?eventId=" + event.getId()));
    assertNull(notification.getValueOwnerParameter("eventOccurrenceId"));
    // testuser4 was invited through createEvent, and the confirmation is expected to say it is not
    // a guest.
    assertEquals("false", notification.getValueOwnerParameter("isGuest"));
  }

  @Test
  public void testConfirmationOnASeriesNamesTheFirstDatePromoted() throws Exception {
    ZonedDateTime start = ZonedDateTime.now().withNano(0).plusDays(1);
    // The recurrence from newEventInstance is kept here, so this event is a series starting
    // tomorrow.
    Event series = createEvent(newEventInstance(start, start.plusHours(1), false),
                               Long.parseLong(testuser1Identity.getId()),
                               testuser4Identity,
                               testuser5Identity);
    // Occurrences from one day before to three days after the start, at most 10.
    List<Event> occurrences = agendaEventService.getEventOccurrencesInPeriod(series,
                                                                             start.minusDays(1),
                                                                             start.plusDays(3),
                                                                             series.getTimeZoneId(),
                                                                             10);
    // Given the attendee promoted from the second date of the series.
    Event firstPromoted = occurrences.get(1);

    WebNotificationService webNotificationService =
                                                  (WebNotificationService) container.getComponentInstanceOfType(WebNotificationService.class);

    // When
    promote(series.getId(), Long.parseLong(testuser4Identity.getId()), firstPromoted.getOccurrence().getId(), 3, false);

    // Then
    NotificationInfo notification = confirmationOf(webNotificationService, series.getId());
    // The expected id is the promoted date in UTC, not the series start.
    String occurrenceId = AgendaDateUtils.toRFC3339Date(firstPromoted.getOccurrence().getId(), ZoneOffset.UTC);
    assertEquals(occurrenceId, notification.getValueOwnerParameter("eventOccurrenceId"));
    assertTrue(notification.getValueOwnerParameter("webUrl")
                         .endsWith("?parentId=" + series.getId() + "&occurrenceId=" + occurrenceId));
    // Instants are compared because the text in the notification may carry a different offset than
    // the occurrence's own start.
    assertEquals("the start of the date promoted, not of the series",
                 firstPromoted.getStart().toInstant(),
                 ZonedDateTime.parse(notification.getValueOwnerParameter("startDate")).toInstant());
    // Both values are expected as strings: the count 3 given to promote, and false for the bounded
    // run.
    assertEquals("3", notification.getValueOwnerParameter("otherDates"));
    assertEquals("false", notification.getValueOwnerParameter("openEnded"));
  }

  @Test
  public void testConfirmationOnAStoredDateOpensThatDate() throws Exception {
    ZonedDateTime start = ZonedDateTime.now().withNano(0).plusDays(1);
    // Same series setup as above; its second date is then stored as a separate event.
    Event series = createEvent(newEventInstance(start, start.plusHours(1), false),
                               Long.parseLong(testuser1Identity.getId()),
                               testuser4Identity,
                               testuser5Identity);
    List<Event> occurrences = agendaEventService.getEventOccurrencesInPeriod(series,
                                                                             start.minusDays(1),
                                                                             start.plusDays(3),
                                                                             series.getTimeZoneId(),
                                                                             10);
    // Given the promoted date made exceptional beforehand.
    ZonedDateTime promotedDate = occurrences.get(1).getOccurrence().getId();
    // The stored date gets its own id, and the promotion below is fired against that id.
    Event date = agendaEventService.saveEventExceptionalOccurrence(series.getId(), promotedDate);

    WebNotificationService webNotificationService =
                                                  (WebNotificationService) container.getComponentInstanceOfType(WebNotificationService.class);

    // When
    promote(date.getId(), Long.parseLong(testuser4Identity.getId()), occurrences.get(0).getOccurrence().getId(), 1, true);

    // Then
    NotificationInfo notification = confirmationOf(webNotificationService, date.getId());
    // The expected occurrence id is the stored date itself, not the first date passed to promote,
    // so the stored event's own date takes precedence.
    String occurrenceId = AgendaDateUtils.toRFC3339Date(promotedDate, ZoneOffset.UTC);
    assertEquals(occurrenceId, notification.getValueOwnerParameter("eventOccurrenceId"));
    assertTrue(notification.getValueOwnerParameter("webUrl")
                         .endsWith("?parentId=" + series.getId() + "&occurrenceId=" + occurrenceId));
    // The start date is that of the stored event, and open-ended is reported as true, matching the
    // flag passed.
    assertEquals(date.getStart().toInstant(), ZonedDateTime.parse(notification.getValueOwnerParameter("startDate")).toInstant());
    assertEquals("true", notification.getValueOwnerParameter("openEnded"));
  }

  @Test
  public void testPromotionOnASeriesOpensTheFirstDatePromoted() throws Exception {
    ZonedDateTime start = ZonedDateTime.now().withNano(0);
    // A series starting now, unlike the confirmation tests, which start tomorrow.
    Event series = createEvent(newEventInstance(start, start.plusHours(1), false),
                               Long.parseLong(testuser1Identity.getId()),
                               testuser4Identity,
                               testuser5Identity);
    List<Event> occurrences = agendaEventService.getEventOccurrencesInPeriod(series,
                                                                             start.minusDays(1),
                                                                             start.plusDays(3),
                                                                             series.getTimeZoneId(),
                                                                             10);
    // Given the attendee promoted from the second date of the series.
    ZonedDateTime firstPromotedDate = occurrences.get(1).getOccurrence().getId();

    WebNotificationService webNotificationService =
                                                  (WebNotificationService) container.getComponentInstanceOfType(WebNotificationService.class);

    // When
    promote(series.getId(), Long.parseLong(testuser4Identity.getId()), firstPromotedDate);

    // Then
    NotificationInfo notification = replyNotificationOf(webNotificationService, series.getId());
    // The reply points to the first promoted date rather than to the series as a whole.
    String occurrenceId = AgendaDateUtils.toRFC3339Date(firstPromotedDate, ZoneOffset.UTC);
    assertEquals(occurrenceId, notification.getValueOwnerParameter("eventOccurrenceId"));
    assertTrue(notification.getValueOwnerParameter("webUrl")
                         .endsWith("?parentId=" + series.getId() + "&occurrenceId=" + occurrenceId));
  }

  @Test
  public void testPromotionOnAStoredDateOpensThatDate() throws Exception {
    ZonedDateTime start = ZonedDateTime.now().withNano(0);
    Event series = createEvent(newEventInstance(start, start.plusHours(1), false),
                               Long.parseLong(testuser1Identity.getId()),
                               testuser4Identity,
                               testuser5Identity);
    List<Event> occurrences = agendaEventService.getEventOccurrencesInPeriod(series,
                                                                             start.minusDays(1),
                                                                             start.plusDays(3),
                                                                             series.getTimeZoneId(),
                                                                             10);
    // Given the promoted date made exceptional beforehand.
    ZonedDateTime rangeStart = occurrences.get(0).getOccurrence().getId();
    ZonedDateTime promotedDate = occurrences.get(1).getOccurrence().getId();
    Event date = agendaEventService.saveEventExceptionalOccurrence(series.getId(), promotedDate);

    WebNotificationService webNotificationService =
                                                  (WebNotificationService) container.getComponentInstanceOfType(WebNotificationService.class);

    // When
    promote(date.getId(), Long.parseLong(testuser4Identity.getId()), rangeStart);

    // Then
    NotificationInfo notification = replyNotificationOf(webNotificationService, date.getId());
    // As with the confirmation, the stored date wins over the date passed in the promotion.
    String occurrenceId = AgendaDateUtils.toRFC3339Date(promotedDate, ZoneOffset.UTC);
    assertEquals(occurrenceId, notification.getValueOwnerParameter("eventOccurrenceId"));
    assertTrue(notification.getValueOwnerParameter("webUrl")
                         .endsWith("?parentId=" + series.getId() + "&occurrenceId=" + occurrenceId));
  }

  @Test
  public void testPromotionOnAnEventNotConfirmedTellsNobody() throws Exception {
    ZonedDateTime start = ZonedDateTime.now().withNano(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setRecurrence(null);
    long creatorId = Long.parseLong(testuser1Identity.getId());
    event = createEvent(event, creatorId, testuser4Identity, testuser5Identity);
    // Given the event was cancelled
    event.setStatus(EventStatus.CANCELLED);
    // The attendees are passed back unchanged, so the status change to CANCELLED is the only
    // change.
    agendaEventService.updateEvent(event,
                                   agendaEventAttendeeService.getEventAttendees(event.getId()).getEventAttendees(),
                                   null,
                                   null,
                                   null,
                                   REMOTE_EVENT,
                                   false,
                                   creatorId);

    WebNotificationService webNotificationService =
                                                  (WebNotificationService) container.getComponentInstanceOfType(WebNotificationService.class);
    // Both badges are read after the cancellation, so neither the reply nor the confirmation can
    // be counted by mistake.
    int initialNotificationsSize = webNotificationService.getNumberOnBadge(testuser1Identity.getRemoteId());
    int initialAttendeeNotificationsSize = webNotificationService.getNumberOnBadge(testuser4Identity.getRemoteId());

    // When
    promote(event.getId(), Long.parseLong(testuser4Identity.getId()), null);

    // Then
    assertEquals(initialNotificationsSize, webNotificationService.getNumberOnBadge(testuser1Identity.getRemoteId()));
    // No confirmation either: the attendee's badge stays the same as well.
    assertEquals(initialAttendeeNotificationsSize, webNotificationService.getNumberOnBadge(testuser4Identity.getRemoteId()));
  }

  @Test
  public void testPromotionOnAnEventGoneTellsNobody() throws Exception {
    // An id with no event behind it, checked on the next line before promoting into it.
    long goneEventId = Long.MAX_VALUE;
    assertNull(agendaEventService.getEventById(goneEventId));

    WebNotificationService webNotificationService =
                                                  (WebNotificationService) container.getComponentInstanceOfType(WebNotificationService.class);
    int initialNotificationsSize = webNotificationService.getNumberOnBadge(testuser1Identity.getRemoteId());

    // When
    promote(goneEventId, Long.parseLong(testuser4Identity.getId()), null);

    // Then
    assertEquals(initialNotificationsSize, webNotificationService.getNumberOnBadge(testuser1Identity.getRemoteId()));
  }

  @Test
  public void testListenerIsAsynchronous() {
    // Only the annotation is checked; the tests here call onEvent directly and synchronously.
    assertTrue(AgendaEventPromotedListener.class.isAnnotationPresent(Asynchronous.class));
  }

  /**
   * Shortcut for tests that check only the reply: no other dates and not open-ended.
   */
  private void promote(long eventId, long identityId, ZonedDateTime firstPromotedDate) throws Exception {
    promote(eventId, identityId, firstPromotedDate, 0, false);
  }

  /**
   * Both attendee objects use id 0 and the same event and identity, and differ only in their
   * response.
   */
  private void promote(long eventId, long identityId, ZonedDateTime firstPromotedDate, int otherDates, boolean openEnded) throws Exception {
    // The WAITING copy is the event source and stands for the attendee's state before promotion.
    EventAttendee waiting = new EventAttendee(0l, eventId, identityId, EventAttendeeResponse.WAITING);
    EventAttendee promoted = new EventAttendee(0l, eventId, identityId, EventAttendeeResponse.ACCEPTED);
    // Null for single events; for a series it is the date the promotion starts from.
    promoted.setFromOccurrenceId(firstPromotedDate);
    // The listener is built on the test container and receives
    // "exo.agenda.event.attendee.promoted" with the waiting attendee and the promotion.
    new AgendaEventPromotedListener(container).onEvent(new org.welvelix.services.listener.Event<>("exo.agenda.event.attendee.promoted",
                                                                                                     waiting,
                                                                                                     new EventAttendeePromotion(promoted, otherDates, openEnded)));
  }

  /**
   * Scans the first 50 of testuser4's notifications for the participation-confirmed plugin on this
   * event id, and fails with a message rather than returning null.
   */
  private NotificationInfo confirmationOf(WebNotificationService webNotificationService, long eventId) {
    NotificationInfo notification =
                                  webNotificationService.getNotificationInfos(new WebNotificationFilter(testuser4Identity.getRemoteId()),
                                                                              0,
                                                                              50)
                                                        .stream()
                                                        .filter(info -> "EventParticipationConfirmedNotificationPlugin".equals(info.getKey()
                                                                                                                                   .getId()))
                                                        .filter(info -> String.valueOf(eventId)
                                                                              .equals(info.getValueOwnerParameter("eventId")))
                                                        .findFirst()
                                                        .orElse(null);
    assertNotNull("the promoted attendee holds a confirmation on event " + eventId, notification);
    return notification;
  }

  /**
   * Same lookup over testuser1's notifications for the reply plugin, since the creator is the one
   * told of the acceptance.
   */
  private NotificationInfo replyNotificationOf(WebNotificationService webNotificationService, long eventId) {
    NotificationInfo notification =
                                  webNotificationService.getNotificationInfos(new WebNotificationFilter(testuser1Identity.getRemoteId()),
                                                                              0,
                                                                              50)
                                                        .stream()
                                                        .filter(info -> "EventReplyNotificationPlugin".equals(info.getKey()
                                                                                                                  .getId()))
                                                        .filter(info -> String.valueOf(eventId)
                                                                              .equals(info.getValueOwnerParameter("eventId")))
                                                        .findFirst()
                                                        .orElse(null);
    assertNotNull("the creator holds a reply notification on event " + eventId, notification);
    return notification;
  }
}
