package org.welvelix.agenda.storage;

import java.util.List;

import org.welvelix.agenda.dao.EventConferenceDAO;
import org.welvelix.agenda.dao.EventDAO;
import org.welvelix.agenda.entity.EventConferenceEntity;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.agenda.model.EventConference;
import org.welvelix.agenda.model.EventConferenceMatch;

/**
 * Stores the conference links of the events as given.
 */
public class AgendaEventConferenceStorage {

  private final EventDAO           eventDAO;

  private final EventConferenceDAO conferenceDAO;

  private final EntityManagerService entityManagerService;

  public AgendaEventConferenceStorage(EventDAO eventDAO,
                                      EventConferenceDAO conferenceDAO,
                                      EntityManagerService entityManagerService) {
    this.eventDAO = eventDAO;
    this.conferenceDAO = conferenceDAO;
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
    return conferenceDAO.findConferencesHoldingSegment(type, segment, limit)
                        .stream()
                        .map(row -> new EventConferenceMatch((String) row[0], ((Number) row[1]).longValue()))
                        .toList();
  }

  public List<EventConference> getEventConferences(long eventId) {
    return conferenceDAO.getEventConferences(eventId)
                        .stream()
                        .map(entity -> new EventConference(entity.getId(),
                                                           eventId,
                                                           entity.getType(),
                                                           entity.getUrl(),
                                                           entity.getPhone(),
                                                           entity.getAccessCode(),
                                                           entity.getDescription()))
                        .toList();
  }

  public void saveEventConference(EventConference conference) {
    EventConferenceEntity entity = new EventConferenceEntity();
    entity.setId(conference.getId() == 0 ? null : conference.getId());
    entity.setEvent(eventDAO.find(conference.getEventId()));
    entity.setType(conference.getType());
    entity.setUrl(conference.getUrl());
    entity.setPhone(conference.getPhone());
    entity.setAccessCode(conference.getAccessCode());
    entity.setDescription(conference.getDescription());
    if (entity.getId() == null) {
      conferenceDAO.create(entity);
    } else {
      conferenceDAO.update(entity);
    }
  }

  public void removeEventConference(long conferenceId) {
    EventConferenceEntity entity = conferenceDAO.find(conferenceId);
    if (entity != null) {
      conferenceDAO.delete(entity);
    }
  }
}
