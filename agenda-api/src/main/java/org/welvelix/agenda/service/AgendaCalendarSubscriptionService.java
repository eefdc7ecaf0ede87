package org.welvelix.agenda.service;

import org.welvelix.agenda.model.Calendar;

/**
 * Keeps the subscriptions to calendars in line with the calendars they are made of.
 */
public interface AgendaCalendarSubscriptionService {

  /**
   * Removes the subscription that a subscribed calendar stands for.
   *
   * @param calendarId the id of the subscribed calendar
   */
  void deleteCalendarSubscription(long calendarId);

  /**
   * Gives the subscriptions to a space calendar the colour of that calendar's space.
   *
   * @param calendar a calendar that is not a subscription
   */
  void followSpaceColor(Calendar calendar);
}
