package org.welvelix.agenda.dao;

import jakarta.persistence.EntityManager;

import java.util.Arrays;
import java.util.List;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.entity.EventAttendeeEntity;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;

public class EventAttendeeDAO extends GenericDAOJPAImpl<EventAttendeeEntity, Long> {

  /**
   * @param eventId an event id
   * @return its attendee rows, in the order they were stored
   */
  public List<EventAttendeeEntity> getEventAttendees(long eventId) {
    EntityManager entityManager = getEntityManager();
    if (!entityManager.getTransaction().isActive()) {
      // Outside a transaction the rows the entity manager holds may be older than the database.
      entityManager.clear();
    }
    return entityManager.createQuery("SELECT a FROM AgendaEventAttendee a WHERE a.event.id = :eventId ORDER BY a.id",
                                          EventAttendeeEntity.class)
                             .setParameter("eventId", eventId)
                             .getResultList();
  }

  /**
   * @return the rows of the event whose answer is one of those given, as values: id, identity id,
   *         from and until occurrence ids, response and response date
   */
  public List<Object[]> getSeatRows(long eventId, EventAttendeeResponse... responses) {
    return getEntityManager().createQuery("SELECT a.id, a.identityId, a.fromOccurrenceId, a.untilOccurrenceId, a.response,"
        + " a.responseDate FROM AgendaEventAttendee a WHERE a.event.id = :eventId AND a.response IN :responses",
                                          Object[].class)
                             .setParameter("eventId", eventId)
                             .setParameter("responses", Arrays.asList(responses))
                             .getResultList();
  }

  /**
   * @param eventId an event id
   * @return its waiting rows, in the order they asked, as values: id, identity id, from, until,
   *         response and response date
   */
  public List<Object[]> getWaitingAttendees(long eventId) {
    return getEntityManager().createQuery("SELECT a.id, a.identityId, a.fromOccurrenceId, a.untilOccurrenceId, a.response,"
        + " a.responseDate FROM AgendaEventAttendee a WHERE a.event.id = :eventId AND a.response = :response"
        + " ORDER BY a.responseDate, a.id", Object[].class)
                             .setParameter("eventId", eventId)
                             .setParameter("response", EventAttendeeResponse.WAITING)
                             .getResultList();
  }

  public void deleteEventAttendees(long eventId) {
    // One by one: a row the entity manager holds would otherwise still point at the deleted event.
    getEventAttendees(eventId).forEach(getEntityManager()::remove);
  }
}
