package org.welvelix.agenda.storage;

import java.util.List;

import org.welvelix.agenda.dao.EventConferenceDAO;
import org.welvelix.agenda.dao.EventDAO;
import org.welvelix.agenda.model.EventConferenceMatch;
import org.welvelix.commons.persistence.impl.EntityManagerService;

public class AgendaEventConferenceStorage {

  private final EventDAO             eventDAO;

  private final EventConferenceDAO   eventConferenceDAO;

  private final EntityManagerService entityManagerService;

  public AgendaEventConferenceStorage(EventDAO eventDAO,
                                      EventConferenceDAO eventConferenceDAO,
                                      EntityManagerService entityManagerService) {
    this.eventDAO = eventDAO;
    this.eventConferenceDAO = eventConferenceDAO;
    this.entityManagerService = entityManagerService;
  }

  /**
   * @param type the conference provider type, such as jitsi
   * @param segment the text the link holds, such as "/" and a call id, followed by the end of the
   *          link or by ?, # or /
   * @param limit the most series returned
   * @return one match per series holding such a link, the series created first first
   */
  public List<EventConferenceMatch> findConferencesHoldingSegment(String type, String segment, int limit) {
    return eventConferenceDAO.findConferencesHoldingSegment(type, segment, limit)
                             .stream()
                             .map(row -> new EventConferenceMatch((String) row[0], ((Number) row[1]).longValue()))
                             .toList();
  }
}
