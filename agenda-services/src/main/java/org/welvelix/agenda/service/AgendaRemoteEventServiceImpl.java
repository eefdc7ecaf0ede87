/*
 * Forwards each remote provider and remote event call unchanged to the storage given at
 * construction, adding no checks or logic of its own, so the storage decides what happens on null
 * or unknown ids.
 */
package org.welvelix.agenda.service;

import org.welvelix.agenda.model.RemoteEvent;
import org.welvelix.agenda.model.RemoteProvider;
import org.welvelix.agenda.storage.AgendaRemoteEventStorage;

public class AgendaRemoteEventServiceImpl implements AgendaRemoteEventService {

  private final AgendaRemoteEventStorage remoteEventStorage;

  public AgendaRemoteEventServiceImpl(AgendaRemoteEventStorage remoteEventStorage) {
    this.remoteEventStorage = remoteEventStorage;
  }

  @Override
  public RemoteProvider saveRemoteProvider(RemoteProvider remoteProvider) {
    return remoteEventStorage.saveRemoteProvider(remoteProvider);
  }

  /**
   * Takes the same event id and identity id pair that findRemoteEvent reads back with.
   */
  @Override
  public void saveRemoteEvent(long eventId, RemoteEvent remoteEvent, long identityId) {
    remoteEventStorage.saveRemoteEvent(eventId, remoteEvent, identityId);
  }

  @Override
  public RemoteEvent findRemoteEvent(long eventId, long identityId) {
    return remoteEventStorage.findRemoteEvent(eventId, identityId);
  }
}
