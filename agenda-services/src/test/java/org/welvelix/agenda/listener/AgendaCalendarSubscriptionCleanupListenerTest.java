/*
 * Checks that AgendaCalendarSubscriptionCleanupListener registers itself for the calendar-deleted
 * event on init. When that event carries a calendar, the listener must delete a subscription only
 * for a calendar marked as a subscription. Both collaborators are mocks, so the test verifies
 * calls rather than stored state.
 */
package org.welvelix.agenda.listener;

import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.service.AgendaCalendarSubscriptionService;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.ListenerService;
import org.junit.jupiter.api.Test;

class AgendaCalendarSubscriptionCleanupListenerTest {

  @Test
  void theSubscriptionOfADeletedSubscribedCalendarIsRemoved() {
    ListenerService listenerService = mock(ListenerService.class);
    AgendaCalendarSubscriptionService service = mock(AgendaCalendarSubscriptionService.class);
    AgendaCalendarSubscriptionCleanupListener listener =
                                                       new AgendaCalendarSubscriptionCleanupListener(listenerService,
                                                                                                     service);

    listener.init();
    // The registration name must match the one the events below are sent with.
    verify(listenerService).addListener("exo.agenda.calendar.deleted", listener);

    // A calendar that is not a subscription removes nothing
    Calendar ordinary = new Calendar();
    ordinary.setId(5L);
    listener.onEvent(new Event<>("exo.agenda.calendar.deleted", ordinary, null));
    // anyLong makes this fail on a deletion call with any id, not just 5.
    verify(service, never()).deleteCalendarSubscription(anyLong());

    // A subscribed calendar being deleted removes its subscription
    Calendar subscribed = new Calendar();
    subscribed.setId(77L);
    subscribed.setSubscription(true);
    listener.onEvent(new Event<>("exo.agenda.calendar.deleted", subscribed, null));
    // The deletion must use the deleted calendar's own id, 77.
    verify(service).deleteCalendarSubscription(77L);
  }

}
