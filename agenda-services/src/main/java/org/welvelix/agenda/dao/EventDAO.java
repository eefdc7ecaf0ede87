package org.welvelix.agenda.dao;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.TypedQuery;

import java.util.Date;
import java.util.List;
import java.util.Locale;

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
   * Reads the row of an event as stored. Outside a transaction, the entities the entity manager
   * holds may be older than the database, so they are dropped first.
   *
   * @param eventId an event id
   * @return its row, null when there is none
   */
  public EventEntity findStored(long eventId) {
    EntityManager entityManager = getEntityManager();
    if (!entityManager.getTransaction().isActive()) {
      entityManager.clear();
    }
    return entityManager.find(EventEntity.class, eventId);
  }

  /**
   * Writes the capacity-reached mark of an event, in the active transaction.
   *
   * @param eventId an event id
   * @param date the mark, null to clear it
   */
  public void updateCapacityReachedDate(long eventId, Date date) {
    getEntityManager().createQuery("UPDATE AgendaEvent e SET e.capacityReachedDate = :date WHERE e.id = :eventId")
                      .setParameter("date", date)
                      .setParameter("eventId", eventId)
                      .executeUpdate();
    // The bulk update bypasses the entity manager, whose copy of the row is read again.
    EventEntity managed = find(eventId);
    if (managed != null) {
      getEntityManager().refresh(managed);
    }
  }

  /**
   * Locks the row of an event until the end of the active transaction, in one statement.
   *
   * @param eventId an event id
   * @return whether the row exists
   */
  public boolean lockEvent(long eventId) {
    return !getEntityManager().createQuery("SELECT e.id FROM AgendaEvent e WHERE e.id = :eventId", Long.class)
                              .setParameter("eventId", eventId)
                              .setLockMode(LockModeType.PESSIMISTIC_WRITE)
                              .getResultList()
                              .isEmpty();
  }

  /**
   * @param seriesId a series id
   * @return the rows of its dates with their rules, read in one statement, ordered by start
   */
  public List<EventEntity> getExceptionalOccurences(long seriesId) {
    return getEntityManager().createQuery("SELECT e FROM AgendaEvent e LEFT JOIN FETCH e.recurrence"
        + " WHERE e.parent.id = :parentId AND e.occurrenceId IS NOT NULL ORDER BY e.startDate, e.id", EventEntity.class)
                             .setParameter("parentId", seriesId)
                             .getResultList();
  }

  /**
   * Moves the rows of dates under another series.
   *
   * @param eventIds the rows
   * @param parent the series receiving them
   */
  public void setParent(List<Long> eventIds, EventEntity parent) {
    getEntityManager().createQuery("UPDATE AgendaEvent e SET e.parent = :parent WHERE e.id IN :eventIds")
                      .setParameter("parent", parent)
                      .setParameter("eventIds", eventIds)
                      .executeUpdate();
    // The bulk update bypasses the entity manager, whose copies of the rows are read again.
    for (Long eventId : eventIds) {
      EventEntity managed = find(eventId);
      if (managed != null) {
        getEntityManager().refresh(managed);
      }
    }
  }

  /**
   * Finds the events, not the stored dates of series, that a user created or is invited to, or that
   * lie in the calendars of the given owners: those holding the words given, of the period given.
   *
   * @param userIdentityId the user
   * @param identityIds the user and the spaces whose invitations and calendars the user sees
   * @param query words that the title, the description or the location holds, null for any event
   * @param start start of the period, null for none
   * @param end end of the period, null for none
   * @return the ids of the events, ordered by start
   */
  public List<Long> getEventIds(long userIdentityId, List<Long> identityIds, String query, Date start, Date end) {
    StringBuilder jpql = new StringBuilder("SELECT e.id FROM AgendaEvent e LEFT JOIN e.recurrence r"
        + " WHERE e.parent IS NULL AND e.startDate IS NOT NULL AND (e.creatorId = :userIdentityId"
        + " OR e.calendar.ownerId IN :identityIds OR EXISTS (SELECT a.id FROM AgendaEventAttendee a"
        + " WHERE a.event = e AND a.identityId IN :identityIds))");
    if (query != null) {
      jpql.append(" AND (LOWER(e.summary) LIKE :query OR LOWER(e.description) LIKE :query OR LOWER(e.location) LIKE :query)");
    }
    if (end != null) {
      jpql.append(" AND e.startDate < :end");
    }
    if (start != null) {
      jpql.append(" AND ((r.id IS NULL AND e.endDate > :start) OR (r.id IS NOT NULL AND (r.endDate IS NULL OR r.endDate >= :start)))");
    }
    TypedQuery<Long> eventIdQuery = getEntityManager().createQuery(jpql.append(" ORDER BY e.startDate, e.id").toString(), Long.class)
                                                      .setParameter("userIdentityId", userIdentityId)
                                                      .setParameter("identityIds", identityIds);
    if (query != null) {
      eventIdQuery.setParameter("query", "%" + query.toLowerCase(Locale.ROOT) + "%");
    }
    if (end != null) {
      eventIdQuery.setParameter("end", end);
    }
    if (start != null) {
      eventIdQuery.setParameter("start", start);
    }
    return eventIdQuery.getResultList();
  }
}
