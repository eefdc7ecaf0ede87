package org.welvelix.agenda.service;

import org.welvelix.agenda.model.RemoteEvent;
import org.welvelix.agenda.model.RemoteProvider;

/**
 * The remote calendars the events are copied to.
 */
public interface AgendaRemoteEventService {

  /**
   * Stores a remote calendar provider.
   *
   * @param remoteProvider the provider
   * @return the stored provider, with its id
   */
  RemoteProvider saveRemoteProvider(RemoteProvider remoteProvider);

  /**
   * Stores the copy of an event in a remote calendar of a user, in place of an earlier one.
   *
   * @param eventId the event
   * @param remoteEvent the copy, whose provider is named by id or by name
   * @param identityId the user
   */
  void saveRemoteEvent(long eventId, RemoteEvent remoteEvent, long identityId);

  /**
   * @param eventId an event
   * @param identityId a user
   * @return the copy of the event in a remote calendar of the user, null when there is none
   */
  RemoteEvent findRemoteEvent(long eventId, long identityId);
}
