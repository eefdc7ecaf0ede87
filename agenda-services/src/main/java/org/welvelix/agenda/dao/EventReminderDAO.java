/*
 * Reads and bulk-deletes the reminders of one event, using JPQL on the AgendaEventReminder entity
 * name through the entity manager inherited from the generic JPA DAO.
 */
package org.welvelix.agenda.dao;

import java.util.List;

import org.welvelix.agenda.entity.EventReminderEntity;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;

public class EventReminderDAO extends GenericDAOJPAImpl<EventReminderEntity, Long> {

  /**
   * @param eventId an event id
   * @return its rows, in the order they were stored
   */
  public List<EventReminderEntity> getEventReminders(long eventId) {
    // This returns the reminders of every receiver of the event, not of a single user, in
    // insertion order by generated id.
    return getEntityManager().createQuery("SELECT r FROM AgendaEventReminder r WHERE r.event.id = :eventId ORDER BY r.id",
                                          EventReminderEntity.class)
                             .setParameter("eventId", eventId)
                             .getResultList();
  }

  /**
   * This bulk delete also opens no transaction, so the caller must supply one. Reminder entities
   * already loaded in the persistence context are not detached or refreshed by it.
   */
  public void deleteEventReminders(long eventId) {
    getEntityManager().createQuery("DELETE FROM AgendaEventReminder r WHERE r.event.id = :eventId")
                      .setParameter("eventId", eventId)
                      .executeUpdate();
  }
}
