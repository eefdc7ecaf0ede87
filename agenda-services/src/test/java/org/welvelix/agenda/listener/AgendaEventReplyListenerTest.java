/*
 * Checks the creator's web notification built by the reply listener, and above all which
 * occurrence its link points to. Each test plans a recurring event with testuser1 as creator and
 * testuser2 invited, and records an attendee response through the attendee service. It then calls
 * the listener directly through replied with a before/after pair of rows. Last, it reads the
 * creator's notification back through replyNotificationOf. The first test covers a response on a
 * stored exceptional date whose row still carries a copied fromOccurrenceId. The second covers an
 * upcoming reply kept on the series row.
 */
package org.welvelix.agenda.listener;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.service.BaseAgendaEventTest;
import org.welvelix.agenda.util.AgendaDateUtils;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.WebNotificationFilter;
import org.welvelix.commons.api.notification.service.WebNotificationService;
import org.junit.Assert;
import org.junit.Test;

public class AgendaEventReplyListenerTest extends BaseAgendaEventTest {

  @Test
  public void testReplyOnAStoredDateLinksToTheDateAnswered() throws Exception {
    // Nanoseconds are dropped so the start and the occurrence ids derived from it hold whole
    // seconds for the comparisons below.
    ZonedDateTime start = ZonedDateTime.now().withNano(0);
    long creatorId = Long.parseLong(testuser1Identity.getId());
    long attendeeId = Long.parseLong(testuser2Identity.getId());
    
    // creator plans a recurring event and invites an attendee
    Event event = newEventInstance(start, start.plusHours(1), false);
    // The returned instance replaces the local one because later calls need its stored id.
    event = createEvent(event, creatorId, testuser2Identity);
    
    // the attendee replies for the upcoming dates from the first one
    List<Event> occurrences = agendaEventService.getEventOccurrencesInPeriod(event,
                                                                             start.minusDays(1),
                                                                             start.plusDays(3),
                                                                             event.getTimeZoneId(),
                                                                             10);
    // The window runs from one day before the start to three days after, capped at 10 dates; the
    // test expects at least two, taking index 0 as the first date and 1 as the second.
    ZonedDateTime firstOccurrenceId = occurrences.get(0).getOccurrence().getId();
    ZonedDateTime secondOccurrenceId = occurrences.get(1).getOccurrence().getId();
    // This ACCEPTED upcoming reply is recorded before the second date is stored on its own, so the
    // row copied at that step also carries its fromOccurrenceId.
    agendaEventAttendeeService.sendUpcomingEventResponse(event.getId(),
                                                         firstOccurrenceId,
                                                         attendeeId,
                                                         EventAttendeeResponse.ACCEPTED);
    
    // creator edits the next occurrence alone: it's another stored event
    agendaEventService.saveEventExceptionalOccurrence(event.getId(), secondOccurrenceId);
    
    // the attendee declines this date alone
    agendaEventAttendeeService.sendEventResponse(event.getId(),
                                                 secondOccurrenceId,
                                                 attendeeId,
                                                 EventAttendeeResponse.DECLINED,
                                                 false);
    
    // this is the stored date's own attendee row -- copied in full from the series
    Event date = agendaEventService.getExceptionalOccurrenceEvent(event.getId(), secondOccurrenceId);
    // The row is looked up on the stored date's own id, not on the series id.
    EventAttendee attendee = rowOf(date.getId(), attendeeId);
    Assert.assertNotNull("the stored date's row keeps the range it was copied with",
                         attendee.getFromOccurrenceId());
    // Comparing instants ignores zone differences; the copied range start must not equal the
    // answered date, or the test could not tell the two apart.
    Assert.assertNotEquals(secondOccurrenceId.toInstant(), attendee.getFromOccurrenceId().toInstant());
    
    // run the listener alone with the change the response announces
    replied(attendee, EventAttendeeResponse.ACCEPTED);
    
    // the notification links to the date answered on
    NotificationInfo notification = replyNotificationOf(date.getId());
    // The notification reports the row's current response, DECLINED, not the ACCEPTED passed as
    // the before value.
    Assert.assertEquals(EventAttendeeResponse.DECLINED.name(),
                        notification.getValueOwnerParameter("eventResponse"));
    // The expected id is the answered date written as an RFC 3339 string in UTC.
    String occurrenceId = AgendaDateUtils.toRFC3339Date(secondOccurrenceId, ZoneOffset.UTC);
    Assert.assertEquals(occurrenceId, notification.getValueOwnerParameter("eventOccurrenceId"));
    // The link names the series as parentId and the answered date as occurrenceId, not the copied
    // fromOccurrenceId.
    Assert.assertTrue(notification.getValueOwnerParameter("webUrl")
                                  .endsWith("?parentId=" + event.getId() + "&occurrenceId=" + occurrenceId));
    
    // it is a stored date answered on: it must open, not recompute
    Event opened = agendaEventService.getEventOccurrence(event.getId(),
                                                         secondOccurrenceId,
                                                         ZoneOffset.UTC,
                                                         creatorId);
    // Opening the series at that date must return the stored exception itself, so the link leads
    // to the row the attendee answered on.
    Assert.assertEquals(date.getId(), opened.getId());
  }

  @Test
  public void testUpcomingReplyOnTheSeriesLinksToItsFirstDate() throws Exception {
    ZonedDateTime start = ZonedDateTime.now().withNano(0);
    long creatorId = Long.parseLong(testuser1Identity.getId());
    long attendeeId = Long.parseLong(testuser2Identity.getId());
    
    // creator plans a recurring event and invites an attendee
    Event event = createEvent(newEventInstance(start, start.plusHours(1), false),
                              creatorId,
                              testuser2Identity);
    
    // the attendee replies upcoming: his response belongs to the series, not to a date
    ZonedDateTime secondDate = agendaEventService.getEventOccurrencesInPeriod(event,
                                                                              start.minusDays(1),
                                                                              start.plusDays(3),
                                                                              event.getTimeZoneId(),
                                                                              10)
                                                 .get(1)
                                                 .getOccurrence()
                                                 .getId();
    // The upcoming reply starts at the second date, so the expected link below differs from the
    // series' first occurrence.
    agendaEventAttendeeService.sendUpcomingEventResponse(event.getId(),
                                                         secondDate,
                                                         attendeeId,
                                                         EventAttendeeResponse.ACCEPTED);
    // Picks the attendee's ACCEPTED row on the series; orElseThrow fails the test if the reply
    // left no such row.
    EventAttendee upcoming = agendaEventAttendeeService.getEventAttendees(event.getId())
                                                       .getEventAttendees()
                                                       .stream()
                                                       .filter(a -> a.getIdentityId() == attendeeId
                                                           && a.getResponse() ==
                                                                                     EventAttendeeResponse.ACCEPTED)
                                                       .findFirst()
                                                       .orElseThrow();
    // NEEDS_ACTION is passed as the before value, so the listener sees a change to ACCEPTED.
    replied(upcoming, EventAttendeeResponse.NEEDS_ACTION);
    
    // the notification links to the first date the upcoming reply covers
    NotificationInfo notification = replyNotificationOf(event.getId());
    // Here the first date the reply covers is secondDate, where the upcoming reply began.
    String firstDateId = AgendaDateUtils.toRFC3339Date(secondDate, ZoneOffset.UTC);
    Assert.assertEquals(firstDateId, notification.getValueOwnerParameter("eventOccurrenceId"));
    Assert.assertTrue(notification.getValueOwnerParameter("webUrl")
                                  .endsWith("?parentId=" + event.getId() + "&occurrenceId=" + firstDateId));
  }

  // Runs the reply listener as if the response change had just been announced.
  private void replied(EventAttendee afterResponse,
                       EventAttendeeResponse beforeResponse) throws Exception {
    // The before row copies the id, event id and identity of the after row and changes only the
    // response; the listener receives it as the event source and the after row as the data.
    EventAttendee beforeChange = new EventAttendee(afterResponse.getId(),
                                                   afterResponse.getEventId(),
                                                   afterResponse.getIdentityId(),
                                                   beforeResponse);
    new AgendaEventReplyListener(container).onEvent(new org.welvelix.services.listener.Event("exo.agenda.event.responseSent",
                                                                                                beforeChange,
                                                                                                afterResponse));
  }

  /**
   * Returns the first attendee row of that identity on that event; an absent row throws and fails
   * the test.
   */
  private EventAttendee rowOf(long eventId, long identityId) {
    return agendaEventAttendeeService.getEventAttendees(eventId)
                                     .getEventAttendees()
                                     .stream()
                                     .filter(a -> a.getIdentityId() == identityId)
                                     .findFirst()
                                     .orElseThrow();
  }

  /**
   * Looks through the first 50 web notifications of testuser1, the creator, for one keyed
   * EventReplyNotificationPlugin whose eventId parameter equals the given id; if none is found, an
   * assertion fails.
   */
  private NotificationInfo replyNotificationOf(long eventId) {
    WebNotificationService webNotificationService =
      (WebNotificationService) container.getComponentInstanceOfType(WebNotificationService.class);
    NotificationInfo notification = webNotificationService.getNotificationInfos(new WebNotificationFilter(testuser1Identity.getRemoteId()),
                                                                                0,
                                                                                50)
                                                          .stream()
                                                          .filter(n -> "EventReplyNotificationPlugin".equals(n.getKey().getId()))
                                                          .filter(n -> String.valueOf(eventId)
                                                                            .equals(n.getValueOwnerParameter("eventId")))
                                                          .findFirst()
                                                          .orElse(null);
    Assert.assertNotNull("the creator holds a reply notification on event " + eventId, notification);
    return notification;
  }
}
