package org.welvelix.agenda.service;

import java.util.List;

import org.welvelix.agenda.model.EventConference;
import org.welvelix.agenda.storage.AgendaEventConferenceStorage;

public class AgendaEventConferenceServiceImpl implements AgendaEventConferenceService {

  private final AgendaEventConferenceStorage conferenceStorage;

  public AgendaEventConferenceServiceImpl(AgendaEventConferenceStorage conferenceStorage) {
    this.conferenceStorage = conferenceStorage;
  }

  @Override
  public List<EventConference> getEventConferences(long eventId) {
    return conferenceStorage.getEventConferences(eventId);
  }

  @Override
  public void saveEventConferences(long eventId, List<EventConference> conferences) {
    conferenceStorage.getEventConferences(eventId)
                     .forEach(conference -> conferenceStorage.removeEventConference(conference.getId()));
    for (EventConference conference : conferences) {
      conferenceStorage.saveEventConference(new EventConference(0,
                                                                eventId,
                                                                conference.getType(),
                                                                conference.getUrl(),
                                                                conference.getPhone(),
                                                                conference.getAccessCode(),
                                                                conference.getDescription()));
    }
  }
}
