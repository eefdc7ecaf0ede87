package org.welvelix.agenda.service;

import java.util.List;

import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventReminder;

/**
 * The reminders the users set on the events.
 */
public interface AgendaEventReminderService {

  /**
   * @param eventId an event id
   * @return the reminders of every user on that event
   */
  List<EventReminder> getEventReminders(long eventId);

  /**
   * @param eventId an event id
   * @param identityId a user
   * @return the reminders of that user on that event
   */
  List<EventReminder> getEventReminders(long eventId, long identityId);

  /**
   * Replaces the reminders of a user on an event.
   *
   * @param event the event
   * @param reminders the user's reminders
   * @param identityId the user
   */
  void saveEventReminders(Event event, List<EventReminder> reminders, long identityId);
}
