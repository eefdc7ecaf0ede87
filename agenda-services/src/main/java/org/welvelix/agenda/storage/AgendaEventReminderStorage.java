/*
 * Maps an event's reminder rows to EventReminder models and back, with trigger times converted
 * through UTC. Saving creates a row when the model's id is 0 and otherwise updates the row with
 * that id. Removing an unknown id does nothing.
 */
package org.welvelix.agenda.storage;

import java.time.ZoneOffset;
import java.util.List;

import org.welvelix.agenda.dao.EventDAO;
import org.welvelix.agenda.dao.EventReminderDAO;
import org.welvelix.agenda.entity.EventReminderEntity;
import org.welvelix.agenda.model.EventReminder;
import org.welvelix.agenda.util.AgendaDateUtils;

/**
 * Stores the reminders of the events as given.
 */
public class AgendaEventReminderStorage {

  private final EventDAO         eventDAO;

  private final EventReminderDAO reminderDAO;

  public AgendaEventReminderStorage(EventDAO eventDAO, EventReminderDAO reminderDAO) {
    this.eventDAO = eventDAO;
    this.reminderDAO = reminderDAO;
  }

  public List<EventReminder> getEventReminders(long eventId) {
    // Each model takes the eventId passed in, not one read from the row, and its trigger date is
    // read as UTC.
    return reminderDAO.getEventReminders(eventId)
                      .stream()
                      .map(entity -> new EventReminder(entity.getId(),
                                                       eventId,
                                                       entity.getReceiverId(),
                                                       entity.getBefore(),
                                                       entity.getBeforePeriodType(),
                                                       AgendaDateUtils.toZonedDateTime(entity.getTriggerDate(), ZoneOffset.UTC)))
                      .toList();
  }

  public void saveEventReminder(EventReminder reminder) {
    EventReminderEntity entity = new EventReminderEntity();
    // Id 0 means new: it becomes null so that the branch below calls create, while any other id
    // goes to update.
    entity.setId(reminder.getId() == 0 ? null : reminder.getId());
    // The row is linked to the entity found by the reminder's event id.
    entity.setEvent(eventDAO.find(reminder.getEventId()));
    entity.setReceiverId(reminder.getReceiverId());
    entity.setBefore(reminder.getBefore());
    entity.setBeforePeriodType(reminder.getBeforePeriodType());
    entity.setTriggerDate(AgendaDateUtils.toDate(reminder.getDatetime()));
    if (entity.getId() == null) {
      reminderDAO.create(entity);
    } else {
      reminderDAO.update(entity);
    }
  }

  public void removeEventReminder(long reminderId) {
    EventReminderEntity entity = reminderDAO.find(reminderId);
    // A missing row is skipped, so removing the same id twice does nothing the second time.
    if (entity != null) {
      reminderDAO.delete(entity);
    }
  }
}
