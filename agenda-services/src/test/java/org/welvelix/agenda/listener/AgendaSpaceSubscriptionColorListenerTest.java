/*
 * Checks, with mocks, that the listener forwards created or updated calendars to followSpaceColor
 * on the subscription service. It skips subscribed calendars and null events, and registers itself
 * in init under both event names. The second test checks that init carries @PostConstruct, so the
 * container starts the registration.
 */
package org.welvelix.agenda.listener;

import jakarta.annotation.PostConstruct;

import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.service.AgendaCalendarSubscriptionService;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.ListenerService;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

class AgendaSpaceSubscriptionColorListenerTest {

  @Test
  void aSavedCalendarIsHandedToTheServiceButASubscribedOne() {
    ListenerService listenerService = Mockito.mock(ListenerService.class);
    AgendaCalendarSubscriptionService service = Mockito.mock(AgendaCalendarSubscriptionService.class);
    AgendaSpaceSubscriptionColorListener listener =
                                                  new AgendaSpaceSubscriptionColorListener(listenerService,
                                                                                           service);
    
    // Registration is verified only after init, so the constructor alone is not expected to add
    // the listener.
    listener.init();
    Mockito.verify(listenerService).addListener("exo.agenda.calendar.created",
                                                listener);
    Mockito.verify(listenerService).addListener("exo.agenda.calendar.updated",
                                                listener);
    
    // a subscribed calendar is not handed to the service
    Calendar subscribed = new Calendar();
    subscribed.setId(77);
    subscribed.setSubscription(true);
    // The calendar is passed as the event source; the data is null.
    listener.onEvent(new Event("exo.agenda.calendar.updated", subscribed, null));
    
    // a null event is ignored without failing
    listener.onEvent(null);
    // A single never-check placed after both skipped calls covers the subscribed calendar and the
    // null event.
    Mockito.verify(service, Mockito.never()).followSpaceColor(ArgumentMatchers.any());
    
    Calendar spaceCalendar = new Calendar();
    // setSubscription is not called, so this calendar keeps its default and must reach the
    // service.
    spaceCalendar.setId(5);
    listener.onEvent(new Event("exo.agenda.calendar.updated",
                               spaceCalendar,
                               null));
    Mockito.verify(service).followSpaceColor(spaceCalendar);
  }

  @Test
  void itRegistersItselfWhenTheContainerStartsIt() throws NoSuchMethodException {
    // getMethod finds only public methods, so this also requires init to stay public.
    Assertions.assertTrue(AgendaSpaceSubscriptionColorListener.class.getMethod("init")
                                                                    .isAnnotationPresent(PostConstruct.class));
  }
}
