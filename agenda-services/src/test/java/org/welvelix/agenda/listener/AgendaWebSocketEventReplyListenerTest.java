/*
 * Checks to whom the websocket reply listener sends its message, and the eventId and calendarId
 * that message carries. Each case builds the listener with a mocked AgendaWebSocketService and
 * fires onEvent once, with a WAITING before-row and the change data. It then captures the single
 * sendMessage call. A response is sent only to the attendee, testuser2, while a promotion is also
 * sent to the creator, testuser1. For a promotion on a stored date, the series id is expected when
 * the promotion's second argument is 2, or 0 with its third argument true; with 0 and false the
 * date's own id is expected.
 */
package org.welvelix.agenda.listener;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeePromotion;
import org.welvelix.agenda.model.WebSocketMessage;
import org.welvelix.agenda.service.AgendaWebSocketService;
import org.welvelix.agenda.service.BaseAgendaEventTest;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

public class AgendaWebSocketEventReplyListenerTest extends BaseAgendaEventTest {

  @Test
  public void testAnAnswerIsToldToTheAttendeeAlone() throws Exception {
    Event event = singleEvent();
    // Row id 0 is an unsaved row; the listener is checked only on its event id and identity.
    EventAttendee answered = new EventAttendee(0,
                                               event.getId(),
                                               id(),
                                               EventAttendeeResponse.ACCEPTED);
    
    // Only the answering attendee is expected, so the creator gets no message for a plain
    // response.
    assertTold("exo.agenda.event.responseSent", answered, event, event.getId(), Set.of(testuser2Identity.getRemoteId()));
  }

  @Test
  public void testAPromotionIsToldToThePromotedAttendeeAndTheCreator() throws Exception {
    Event event = singleEvent();
    EventAttendee promoted = new EventAttendee(0,
                                               event.getId(),
                                               id(),
                                               EventAttendeeResponse.ACCEPTED);
    assertToldToTheAttendeeAndTheCreator("exo.agenda.event.attendee.promoted",
                                         new EventAttendeePromotion(promoted, 2, false),
                                         event);
  }

  @Test
  public void testAPromotionFromAStoredDateOverOtherDatesNamesTheSeries() throws Exception {
    Event series = series();
    Event date = storedDate(series);
    EventAttendee promoted = new EventAttendee(0,
                                               date.getId(),
                                               id(),
                                               EventAttendeeResponse.ACCEPTED);
    
    // a promotion recorded on the stored date that reaches other dates names the series
    assertToldToTheAttendeeAndTheCreator("exo.agenda.event.attendee.promoted",
                                         new EventAttendeePromotion(promoted, 2, false),
                                         date,
                                         series.getId());
    
    assertToldToTheAttendeeAndTheCreator("exo.agenda.event.attendee.promoted",
                                         new EventAttendeePromotion(promoted, 0, true),
                                         date,
                                         series.getId());
  }

  @Test
  public void testAPromotionOnAStoredDateAloneNamesThatDate() throws Exception {
    Event series = series();
    Event date = storedDate(series);
    
    // the stored date keeps the creator of its series
    Assert.assertEquals(series.getCreatorId(), date.getCreatorId());
    
    EventAttendee promoted = new EventAttendee(0,
                                               date.getId(),
                                               id(),
                                               EventAttendeeResponse.ACCEPTED);
    assertToldToTheAttendeeAndTheCreator("exo.agenda.event.attendee.promoted",
                                         new EventAttendeePromotion(promoted, 0, false),
                                         date);
  }

  private void assertToldToTheAttendeeAndTheCreator(String eventName,
                                                    Object changeData,
                                                    Event storedOn) throws Exception {
    // With no separate id, the expected eventId is the stored event's own id.
    assertToldToTheAttendeeAndTheCreator(eventName, changeData, storedOn, storedOn.getId());
  }

  private void assertToldToTheAttendeeAndTheCreator(String eventName,
                                                    Object changeData,
                                                    Event storedOn,
                                                    long eventId) throws Exception {
    // Both users are expected, in any order.
    assertTold(eventName, changeData, storedOn, eventId, Set.of(testuser2Identity.getRemoteId(), testuser1Identity.getRemoteId()));
  }

  private void assertTold(String eventName,
                          Object changeData,
                          Event storedOn,
                          long eventId,
                          Set<String> users) throws Exception {
    AgendaWebSocketService webSocketService = Mockito.mock(AgendaWebSocketService.class);
    AgendaWebSocketEventReplyListener listener = new AgendaWebSocketEventReplyListener(container,
                                                                                       agendaEventService,
                                                                                       identityManager,
                                                                                       webSocketService);
    // The before row is always WAITING on the stored event, whatever change data follows.
    EventAttendee beforeChange = new EventAttendee(0,
                                                   storedOn.getId(),
                                                   id(),
                                                   EventAttendeeResponse.WAITING);
    listener.onEvent(new org.welvelix.services.listener.Event(eventName, beforeChange, changeData));
    
    ArgumentCaptor<WebSocketMessage> message = ArgumentCaptor.forClass(WebSocketMessage.class);
    ArgumentCaptor<Collection<String>> told = ArgumentCaptor.forClass(Collection.class);
    // times(1) demands exactly one sendMessage call, so the users must be grouped into one
    // message.
    Mockito.verify(webSocketService, Mockito.times(1)).sendMessage(message.capture(), told.capture());
    // Set.copyOf drops order and duplicates, so only the set of recipients is compared.
    Assert.assertEquals(users, Set.copyOf(told.getValue()));
    
    // The message fields are read by reflection with forced access because the test does not go
    // through accessors.
    Assert.assertEquals(eventName, FieldUtils.readField(message.getValue(), "wsEventName", true));
    Map<String, Object> messageParams = (Map<String, Object>) FieldUtils.readField(message.getValue(), "params", true);
    Assert.assertEquals(Long.valueOf(eventId), messageParams.get("eventId"));
    // The calendar id always comes from the stored event, even when eventId names the series.
    Assert.assertEquals(Long.valueOf(storedOn.getCalendarId()), messageParams.get("calendarId"));
  }

  private Event series() throws Exception {
    // Starting a day ahead puts every date of the series in the future.
    ZonedDateTime start = ZonedDateTime.now().plusDays(1).withNano(0);
    return createEvent(newEventInstance(start, start.plusHours(1), false),
                       Long.parseLong(testuser1Identity.getId()),
                       testuser2Identity);
  }

  private Event storedDate(Event series) throws Exception {
    ZonedDateTime start = series.getStart();
    List<Event> occurrences = agendaEventService.getEventOccurrencesInPeriod(series,
                                                                             start.minusDays(1),
                                                                             start.plusDays(3),
                                                                             series.getTimeZoneId(),
                                                                             10);
    // The second date in the window is saved as its own event; the assertion confirms it points
    // back to the series.
    Event date = agendaEventService.saveEventExceptionalOccurrence(series.getId(),
                                                                   occurrences.get(1)
                                                                              .getOccurrence()
                                                                              .getId());
    Assert.assertEquals(series.getId(), date.getParentId());
    return date;
  }

  private Event singleEvent() throws Exception {
    ZonedDateTime start = ZonedDateTime.now().plusDays(1).withNano(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    // Clearing the recurrence makes this a one-off event.
    event.setRecurrence(null);
    return createEvent(event, Long.parseLong(testuser1Identity.getId()), testuser2Identity);
  }

  /**
   * The attendee is testuser2 in every case.
   */
  private long id() {
    return Long.parseLong(testuser2Identity.getId());
  }
}
