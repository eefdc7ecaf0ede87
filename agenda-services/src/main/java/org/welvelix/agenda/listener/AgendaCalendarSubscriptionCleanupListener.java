/*
 * Deletes the subscription record of a calendar once that calendar is deleted, but only for
 * calendars flagged as subscriptions.
 */
package org.welvelix.agenda.listener;

import jakarta.annotation.PostConstruct;

import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.service.AgendaCalendarSubscriptionService;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;
import org.welvelix.services.listener.ListenerService;

/**
 * Removes the subscription of a subscribed calendar once the calendar is deleted.
 */
public class AgendaCalendarSubscriptionCleanupListener extends Listener<Calendar, Object> {

  private final ListenerService                   listenerService;

  private final AgendaCalendarSubscriptionService agendaCalendarSubscriptionService;

  public AgendaCalendarSubscriptionCleanupListener(ListenerService listenerService,
                                                   AgendaCalendarSubscriptionService agendaCalendarSubscriptionService) {
    this.listenerService = listenerService;
    this.agendaCalendarSubscriptionService = agendaCalendarSubscriptionService;
  }

  /**
   * The listener registers itself only after injection, so it receives only deletions broadcast
   * after the container has built it.
   */
  @PostConstruct
  public void init() {
    listenerService.addListener("exo.agenda.calendar.deleted", this);
  }

  @Override
  public void onEvent(Event<Calendar, Object> event) {
    // The event source is the deleted calendar, and its id is still read after the deletion.
    Calendar calendar = event.getSource();
    // Calendars that are not subscriptions are ignored, so deleting one leaves every subscription
    // untouched.
    if (calendar.isSubscription()) {
      agendaCalendarSubscriptionService.deleteCalendarSubscription(calendar.getId());
    }
  }
}
