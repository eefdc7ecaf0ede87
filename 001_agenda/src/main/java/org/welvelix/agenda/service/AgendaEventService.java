package org.welvelix.agenda.service;

import org.welvelix.agenda.model.Event;

/**
 * Reads and writes the agenda's events.
 */
public interface AgendaEventService {

  /**
   * @param eventId the id of a stored event
   * @return the event, or null when there is none with that id
   */
  Event getEventById(long eventId);
}
