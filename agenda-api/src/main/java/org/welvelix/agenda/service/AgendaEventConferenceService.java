package org.welvelix.agenda.service;

import java.util.List;

import org.welvelix.agenda.model.EventConference;

/**
 * The conference links of the events.
 */
public interface AgendaEventConferenceService {

  /**
   * @param eventId an event id
   * @return its conference links
   */
  List<EventConference> getEventConferences(long eventId);

  /**
   * Replaces the conference links of an event.
   *
   * @param eventId an event id
   * @param conferences its new links
   */
  void saveEventConferences(long eventId, List<EventConference> conferences);
}
