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

  /**
   * @param name the name of a remote provider
   * @return the provider, null when none has that name
   */
  RemoteProvider getRemoteProvider(String name);
}
