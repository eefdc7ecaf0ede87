package org.welvelix.agenda.dao;

import java.util.List;

import org.welvelix.agenda.entity.CalendarEntity;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;

public class CalendarDAO extends GenericDAOJPAImpl<CalendarEntity, Long> {

  /**
   * @param ownerId an owner identity id
   * @return the subscription calendars of that owner
   */
  public List<CalendarEntity> getSubscriptions(long ownerId) {
    return getEntityManager().createQuery("SELECT c FROM AgendaCalendar c WHERE c.ownerId = :ownerId AND c.subscription = true",
                                          CalendarEntity.class)
                             .setParameter("ownerId", ownerId)
                             .getResultList();
  }
}
