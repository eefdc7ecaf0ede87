package org.welvelix.agenda.dao;

import java.util.List;

import org.welvelix.agenda.entity.EventConferenceEntity;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;

public class EventConferenceDAO extends GenericDAOJPAImpl<EventConferenceEntity, Long> {

  /**
   * @param eventId an event id
   * @return its rows, in the order they were stored
   */
  public List<EventConferenceEntity> getEventConferences(long eventId) {
    return getEntityManager().createQuery("SELECT r FROM AgendaEventConference r WHERE r.event.id = :eventId ORDER BY r.id",
                                          EventConferenceEntity.class)
                             .setParameter("eventId", eventId)
                             .getResultList();
  }

  public void deleteEventConferences(long eventId) {
    getEntityManager().createQuery("DELETE FROM AgendaEventConference r WHERE r.event.id = :eventId")
                      .setParameter("eventId", eventId)
                      .executeUpdate();
  }
}
