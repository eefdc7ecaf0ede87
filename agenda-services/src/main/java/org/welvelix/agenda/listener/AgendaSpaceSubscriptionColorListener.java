/*
 * Passes each created or updated calendar that is not a subscription to the subscription service,
 * which updates the subscriptions that follow that calendar's colour.
 */
package org.welvelix.agenda.listener;

import jakarta.annotation.PostConstruct;

import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.service.AgendaCalendarServiceImpl;
import org.welvelix.agenda.service.AgendaCalendarSubscriptionService;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;
import org.welvelix.services.listener.ListenerService;

/**
 * Hands each created or updated calendar, but subscribed ones, to the subscription service, so that
 * the subscriptions to a space calendar follow its colour.
 */
public class AgendaSpaceSubscriptionColorListener extends Listener<Calendar, Object> {

  private final ListenerService                   listenerService;

  private final AgendaCalendarSubscriptionService agendaCalendarSubscriptionService;

  public AgendaSpaceSubscriptionColorListener(ListenerService listenerService,
                                              AgendaCalendarSubscriptionService agendaCalendarSubscriptionService) {
    this.listenerService = listenerService;
    this.agendaCalendarSubscriptionService = agendaCalendarSubscriptionService;
  }

  /**
   * The listener registers itself for creation and update events once it has been injected.
   */
  @PostConstruct
  public void init() {
    listenerService.addListener(AgendaCalendarServiceImpl.CALENDAR_CREATED, this);
    listenerService.addListener("exo.agenda.calendar.updated", this);
  }

  @Override
  public void onEvent(Event<Calendar, Object> event) {
    // Subscribed calendars are skipped, so only changes to a source calendar reach the service.
    if (event == null || event.getSource().isSubscription()) {
      return;
    }
    agendaCalendarSubscriptionService.followSpaceColor(event.getSource());
  }
}
