package org.welvelix.agenda.dao;

import java.util.List;

import org.welvelix.agenda.entity.RemoteEventEntity;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;

public class RemoteEventDAO extends GenericDAOJPAImpl<RemoteEventEntity, Long> {

  /**
   * @param eventId an event id
   * @param identityId a user
   * @return the rows of the copies of the event in the user's remote calendars
   */
  public List<RemoteEventEntity> getRemoteEvents(long eventId, long identityId) {
    return getEntityManager().createQuery("SELECT r FROM AgendaRemoteEvent r WHERE r.event.id = :eventId"
        + " AND r.identityId = :identityId ORDER BY r.id", RemoteEventEntity.class)
                             .setParameter("eventId", eventId)
                             .setParameter("identityId", identityId)
                             .getResultList();
  }

  /**
   * Deletes the rows of the copies of an event in the remote calendars of a user.
   *
   * @param eventId an event id
   * @param identityId a user
   */
  public void deleteRemoteEvents(long eventId, long identityId) {
    inTransaction(() -> getEntityManager().createQuery("DELETE FROM AgendaRemoteEvent r WHERE r.event.id = :eventId"
        + " AND r.identityId = :identityId")
                                          .setParameter("eventId", eventId)
                                          .setParameter("identityId", identityId)
                                          .executeUpdate());
  }
}
