package org.welvelix.agenda.service;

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
}
