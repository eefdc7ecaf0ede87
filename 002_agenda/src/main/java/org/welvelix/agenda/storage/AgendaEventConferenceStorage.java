package org.welvelix.agenda.storage;

import java.util.List;

import org.welvelix.agenda.dao.EventConferenceDAO;
import org.welvelix.agenda.dao.EventDAO;
import org.welvelix.agenda.entity.EventConferenceEntity;
import org.welvelix.agenda.model.EventConference;

/**
 * Stores the conference links of the events as given.
 */
public class AgendaEventConferenceStorage {

  private final EventDAO           eventDAO;

  private final EventConferenceDAO conferenceDAO;

  public AgendaEventConferenceStorage(EventDAO eventDAO, EventConferenceDAO conferenceDAO) {
    this.eventDAO = eventDAO;
    this.conferenceDAO = conferenceDAO;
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
