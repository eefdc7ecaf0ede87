package org.welvelix.agenda.dao;

import java.util.List;

import org.welvelix.agenda.entity.EventConferenceEntity;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;

public class EventConferenceDAO extends GenericDAOJPAImpl<EventConferenceEntity, Long> {

  private static final char LIKE_ESCAPE = '!';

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

  /**
   * @param segment text that the link holds, followed by the end of the link or by ?, # or /
   * @return per series, earliest first and at most limit of them: the first link of that type
   *         holding the segment, and the series id
   */
  public List<Object[]> findConferencesHoldingSegment(String type, String segment, int limit) {
    String pattern = "%" + escapeLike(segment);
    return getEntityManager().createNamedQuery("AgendaEventConference.findConferencesHoldingSegment", Object[].class)
                             .setParameter("type", type)
                             .setParameter("atEnd", pattern)
                             .setParameter("beforeQuery", pattern + "?%")
                             .setParameter("beforeFragment", pattern + "#%")
                             .setParameter("beforePath", pattern + "/%")
                             .setMaxResults(limit)
                             .getResultList();
  }

  private static String escapeLike(String text) {
    StringBuilder escaped = new StringBuilder();
    for (char character : text.toCharArray()) {
      if (character == LIKE_ESCAPE || character == '%' || character == '_') {
        escaped.append(LIKE_ESCAPE);
      }
      escaped.append(character);
    }
    return escaped.toString();
  }
}
