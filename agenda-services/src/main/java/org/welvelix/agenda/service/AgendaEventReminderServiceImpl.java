/*
 * Keeps the reminders of an event for each receiver. Reads return every row of the event, or only
 * those of one receiver. Saving replaces only the rows of the given receiver and leaves the
 * reminders of other users in place. It also computes each reminder's trigger time from the
 * event's start.
 */
package org.welvelix.agenda.service;

import java.time.temporal.ChronoUnit;
import java.util.List;

import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventReminder;
import org.welvelix.agenda.storage.AgendaEventReminderStorage;

public class AgendaEventReminderServiceImpl implements AgendaEventReminderService {

  private final AgendaEventReminderStorage reminderStorage;

  public AgendaEventReminderServiceImpl(AgendaEventReminderStorage reminderStorage) {
    this.reminderStorage = reminderStorage;
  }

  @Override
  public List<EventReminder> getEventReminders(long eventId) {
    return reminderStorage.getEventReminders(eventId);
  }

  @Override
  public List<EventReminder> getEventReminders(long eventId, long identityId) {
    return reminderStorage.getEventReminders(eventId)
                          .stream()
                          .filter(reminder -> reminder.getReceiverId() == identityId)
                          .toList();
  }

  @Override
  public void saveEventReminders(Event event, List<EventReminder> reminders, long identityId) {
    // Only the receiver's own rows are deleted, so saving an empty list clears that receiver's
    // reminders and nothing else.
    reminderStorage.getEventReminders(event.getId())
                   .stream()
                   .filter(reminder -> reminder.getReceiverId() == identityId)
                   .forEach(reminder -> reminderStorage.removeEventReminder(reminder.getId()));
    for (EventReminder reminder : reminders) {
      // Id 0 and the event's id make each saved reminder a new row for this event and receiver,
      // whatever the input carried. Its datetime starts as null.
      EventReminder saved = new EventReminder(0,
                                              event.getId(),
                                              identityId,
                                              reminder.getBefore(),
                                              reminder.getBeforePeriodType(),
                                              null);
      // Without a start or a period type, the reminder is stored with no datetime.
      if (event.getStart() != null && reminder.getBeforePeriodType() != null) {
        // The period type's constant name plus "S" must name a ChronoUnit. For example, a type
        // named HOUR gives HOURS, and a before of 2 on a start at 10:00 gives 08:00. A name with
        // no such unit makes valueOf throw IllegalArgumentException, after the receiver's old rows
        // are already gone.
        ChronoUnit unit = ChronoUnit.valueOf(reminder.getBeforePeriodType().name() + "S");
        saved.setDatetime(event.getStart().minus(reminder.getBefore(), unit));
      }
      reminderStorage.saveEventReminder(saved);
    }
  }
}
