package org.welvelix.agenda.storage;

import org.welvelix.agenda.dao.EventDAO;
import org.welvelix.agenda.dao.RemoteEventDAO;
import org.welvelix.agenda.dao.RemoteProviderDAO;
import org.welvelix.agenda.entity.RemoteEventEntity;
import org.welvelix.agenda.entity.RemoteProviderEntity;
import org.welvelix.agenda.model.RemoteEvent;
import org.welvelix.agenda.model.RemoteProvider;

/**
 * Stores the remote calendar providers and the copies of the events in the users' remote calendars.
 */
public class AgendaRemoteEventStorage {

  private final RemoteProviderDAO remoteProviderDAO;

  private final RemoteEventDAO    remoteEventDAO;

  private final EventDAO          eventDAO;

  public AgendaRemoteEventStorage(RemoteProviderDAO remoteProviderDAO, RemoteEventDAO remoteEventDAO, EventDAO eventDAO) {
    this.remoteProviderDAO = remoteProviderDAO;
    this.remoteEventDAO = remoteEventDAO;
    this.eventDAO = eventDAO;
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

  /**
   * Stores the copy of an event in a remote calendar of a user, in place of the earlier ones.
   *
   * @throws IllegalArgumentException when the provider, named by id or else by name, is unknown
   */
  public void saveRemoteEvent(long eventId, RemoteEvent remoteEvent, long identityId) {
    RemoteProviderEntity provider = remoteEvent.getRemoteProviderId() == 0 ? remoteProviderDAO.findByName(remoteEvent.getRemoteProviderName())
                                                                           : remoteProviderDAO.find(remoteEvent.getRemoteProviderId());
    if (provider == null) {
      throw new IllegalArgumentException("Remote provider " + remoteEvent.getRemoteProviderName() + " does not exist");
    }
    remoteEventDAO.deleteRemoteEvents(eventId, identityId);
    RemoteEventEntity entity = new RemoteEventEntity();
    entity.setEvent(eventDAO.find(eventId));
    entity.setIdentityId(identityId);
    entity.setRemoteId(remoteEvent.getRemoteId());
    entity.setRemoteProvider(provider);
    remoteEventDAO.create(entity);
  }

  /**
   * @return the copy of the event in a remote calendar of the user, null when there is none
   */
  public RemoteEvent findRemoteEvent(long eventId, long identityId) {
    return remoteEventDAO.getRemoteEvents(eventId, identityId)
                         .stream()
                         .findFirst()
                         .map(entity -> new RemoteEvent(entity.getId(),
                                                        eventId,
                                                        identityId,
                                                        entity.getRemoteId(),
                                                        entity.getRemoteProvider().getId(),
                                                        entity.getRemoteProvider().getName()))
                         .orElse(null);
  }
}
