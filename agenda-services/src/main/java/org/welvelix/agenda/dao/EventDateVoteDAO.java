package org.welvelix.agenda.dao;

import java.util.List;

import org.welvelix.agenda.entity.EventDateVoteEntity;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;

public class EventDateVoteDAO extends GenericDAOJPAImpl<EventDateVoteEntity, Long> {

  /**
   * @param eventId a date poll
   * @return the votes for its dates
   */
  public List<EventDateVoteEntity> getEventDateVotes(long eventId) {
    return getEntityManager().createQuery("SELECT v FROM AgendaEventDateVote v WHERE v.dateOption.event.id = :eventId"
        + " ORDER BY v.id", EventDateVoteEntity.class)
                             .setParameter("eventId", eventId)
                             .getResultList();
  }

  /**
   * Deletes the votes of a user for the dates of a date poll.
   *
   * @param eventId a date poll
   * @param identityId a user
   */
  public void deleteEventDateVotes(long eventId, long identityId) {
    inTransaction(() -> getEntityManager().createQuery("DELETE FROM AgendaEventDateVote v WHERE v.identityId = :identityId"
        + " AND v.dateOption.id IN (SELECT o.id FROM AgendaEventDateOption o WHERE o.event.id = :eventId)")
                                          .setParameter("eventId", eventId)
                                          .setParameter("identityId", identityId)
                                          .executeUpdate());
  }
}
