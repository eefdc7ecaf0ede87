package org.welvelix.agenda.dao;

import java.util.List;

import org.welvelix.agenda.entity.CalendarEntity;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;

public class CalendarDAO extends GenericDAOJPAImpl<CalendarEntity, Long> {

  /**
   * @param ownerId a user or a space identity
   * @return its calendars, the oldest first
   */
  public List<CalendarEntity> getCalendarsByOwnerId(long ownerId) {
    return getEntityManager().createQuery("SELECT c FROM AgendaCalendar c WHERE c.ownerId = :ownerId ORDER BY c.id",
                                          CalendarEntity.class)
                             .setParameter("ownerId", ownerId)
                             .getResultList();
  }
}
