package org.welvelix.agenda.storage;

import org.welvelix.agenda.dao.RemoteProviderDAO;
import org.welvelix.agenda.entity.RemoteProviderEntity;
import org.welvelix.agenda.model.RemoteProvider;

/**
 * Stores the remote calendar providers.
 */
public class AgendaRemoteEventStorage {

  private final RemoteProviderDAO remoteProviderDAO;

  public AgendaRemoteEventStorage(RemoteProviderDAO remoteProviderDAO) {
    this.remoteProviderDAO = remoteProviderDAO;
  }

  public RemoteProvider saveRemoteProvider(RemoteProvider remoteProvider) {
    RemoteProviderEntity entity = new RemoteProviderEntity();
    entity.setId(remoteProvider.getId() == 0 ? null : remoteProvider.getId());
    entity.setName(remoteProvider.getName());
    entity.setApiKey(remoteProvider.getApiKey());
    entity.setEnabled(remoteProvider.isEnabled());
    entity = entity.getId() == null ? remoteProviderDAO.create(entity) : remoteProviderDAO.update(entity);
    return new RemoteProvider(entity.getId(), entity.getName(), entity.getApiKey(), entity.isEnabled());
  }
}
