package org.welvelix.agenda.service;

import java.time.ZonedDateTime;

import org.welvelix.agenda.model.Event;

/**
 * Finds the event that a video call belongs to.
 */
public interface AgendaConferenceEventService {

  /**
   * Finds, among the events and series holding a conference link of that provider to that call, the one the call
   * belongs to at a moment, as the reader sees it: the event or date of a series under way at the moment, or within
   * the grace after its end; else the one started last before the moment; else the one starting first.
   *
   * @param providerType the conference provider type, such as jitsi
   * @param callId the call identifier, a whole path segment of the conference link
   * @param moment the moment of the call
   * @param graceHours the hours after an event's end during which the call still belongs to it, at most a week
   * @param readerIdentityId the identity id of the user who reads the event
   * @return the event or date of a series, or the series itself when none of its dates spans the moment; null when
   *         the reader can read none
   * @throws IllegalArgumentException with a message key when an argument is missing or out of range
   */
  Event getConferenceEvent(String providerType, String callId, ZonedDateTime moment, int graceHours, long readerIdentityId);
}
