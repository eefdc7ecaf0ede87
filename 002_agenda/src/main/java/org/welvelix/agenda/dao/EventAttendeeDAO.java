package org.welvelix.agenda.dao;

import java.util.Arrays;
import java.util.List;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.entity.EventAttendeeEntity;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;

public class EventAttendeeDAO extends GenericDAOJPAImpl<EventAttendeeEntity, Long> {

  /**
   * @return the rows of the event whose answer is one of those given, as values: id, identity id,
   *         from and until occurrence ids, response and response date
   */
  public List<Object[]> getSeatRows(long eventId, EventAttendeeResponse... responses) {
    return getEntityManager().createNamedQuery("AgendaEventAttendee.getSeatRows", Object[].class)
                             .setParameter("eventId", eventId)
                             .setParameter("responses", Arrays.asList(responses))
                             .getResultList();
  }

  /**
   * @return the WAITING rows of the event, as the seat rows, first answered first, then by id
   */
  public List<Object[]> getWaitingAttendees(long eventId) {
    return getEntityManager().createNamedQuery("AgendaEventAttendee.getWaitingAttendees", Object[].class)
                             .setParameter("eventId", eventId)
                             .setParameter("response", EventAttendeeResponse.WAITING)
                             .getResultList();
  }
}
