/*
 * Reads and replaces the conference links of an event through the storage, and every read drops
 * the links that Utils.isScriptUrl flags. Saving checks the given links first. It then deletes the
 * stored rows a read returns and stores a new row of this event for each given link, so links
 * taken from another event can be passed as they are.
 */
package org.welvelix.agenda.service;

import java.util.List;

import org.welvelix.agenda.model.EventConference;
import org.welvelix.agenda.storage.AgendaEventConferenceStorage;
import org.welvelix.agenda.util.Utils;

public class AgendaEventConferenceServiceImpl implements AgendaEventConferenceService {

  private final AgendaEventConferenceStorage conferenceStorage;

  public AgendaEventConferenceServiceImpl(AgendaEventConferenceStorage conferenceStorage) {
    this.conferenceStorage = conferenceStorage;
  }

  @Override
  public List<EventConference> getEventConferences(long eventId) {
    // The filter runs on every read, so a flagged link stored earlier never reaches a caller. It
    // also never reaches saveEventConferences, which deletes only what this method returns.
    return conferenceStorage.getEventConferences(eventId)
                            .stream()
                            .filter(conference -> !Utils.isScriptUrl(conference.getUrl()))
                            .toList();
  }

  /**
   * Replaces the links this service returns; a script link stored before stays stored and hidden.
   *
   * @throws IllegalArgumentException when one of the links runs a script, before anything changes
   */
  @Override
  public void saveEventConferences(long eventId, List<EventConference> conferences) {
    Utils.checkConferenceUrls(conferences);
    // Only the rows a read returns are deleted. An empty list therefore leaves the event with no
    // visible links.
    getEventConferences(eventId).forEach(conference -> conferenceStorage.removeEventConference(conference.getId()));
    for (EventConference conference : conferences) {
      // Id 0 and the given eventId make each row a new row of this event, whatever id or event the
      // input link carried.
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
