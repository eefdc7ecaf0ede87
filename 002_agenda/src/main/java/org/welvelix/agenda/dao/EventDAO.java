package org.welvelix.agenda.dao;

import jakarta.persistence.LockModeType;

import java.util.List;

import org.welvelix.agenda.entity.EventEntity;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;

public class EventDAO extends GenericDAOJPAImpl<EventEntity, Long> {

  /**
   * @param collaborators the collaborators the add-on hands this DAO; its reads and locks use none
   *          of them, only the thread's EntityManager
   */
  public EventDAO(Object... collaborators) {
  }

  /**
   * Locks the event row until the current transaction ends, with one locking read of that row.
   *
   * @return whether the row exists
   * @throws jakarta.persistence.TransactionRequiredException when no transaction is active
   */
  public boolean lockEvent(long eventId) {
    return !getEntityManager().createNamedQuery("AgendaEvent.lockEvent", Long.class)
                              .setParameter("eventId", eventId)
                              .setLockMode(LockModeType.PESSIMISTIC_WRITE)
                              .getResultList()
                              .isEmpty();
  }

  /**
   * @return the stored dates of the series, by start date, with their recurrence read in the same
   *         statement
   */
  public List<EventEntity> getExceptionalOccurences(long seriesId) {
    return getEntityManager().createNamedQuery("AgendaEvent.getExceptionalOccurences", EventEntity.class)
                             .setParameter("parentId", seriesId)
                             .getResultList();
  }
}
