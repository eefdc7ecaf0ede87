/*
 * Reads and bulk-deletes the date options of one event, using JPQL on the AgendaEventDateOption
 * entity name through the entity manager inherited from the generic JPA DAO.
 */
package org.welvelix.agenda.dao;

import java.util.List;

import org.welvelix.agenda.entity.EventDateOptionEntity;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;

public class EventDateOptionDAO extends GenericDAOJPAImpl<EventDateOptionEntity, Long> {

  /**
   * @param eventId an event id
   * @return its rows, in the order they were stored
   */
  public List<EventDateOptionEntity> getEventDateOptions(long eventId) {
    // Ordering by the generated id gives the options in insertion order, because IDENTITY ids grow
    // with each insert.
    return getEntityManager().createQuery("SELECT r FROM AgendaEventDateOption r WHERE r.event.id = :eventId ORDER BY r.id",
                                          EventDateOptionEntity.class)
                             .setParameter("eventId", eventId)
                             .getResultList();
  }

  /**
   * This is a bulk JPQL delete and opens no transaction of its own, so the caller must already be
   * in one. It also bypasses the persistence context, so option entities already loaded stay in
   * memory.
   */
  public void deleteEventDateOptions(long eventId) {
    getEntityManager().createQuery("DELETE FROM AgendaEventDateOption r WHERE r.event.id = :eventId")
                      .setParameter("eventId", eventId)
                      .executeUpdate();
  }
}
