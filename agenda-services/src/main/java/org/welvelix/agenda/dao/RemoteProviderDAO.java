package org.welvelix.agenda.dao;

import org.welvelix.agenda.entity.RemoteProviderEntity;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;

public class RemoteProviderDAO extends GenericDAOJPAImpl<RemoteProviderEntity, Long> {

  /**
   * @param name a provider name
   * @return the provider of that name, null when there is none
   */
  public RemoteProviderEntity findByName(String name) {
    return getEntityManager().createQuery("SELECT p FROM AgendaRemoteProvider p WHERE p.name = :name", RemoteProviderEntity.class)
                             .setParameter("name", name)
                             .getResultStream()
                             .findFirst()
                             .orElse(null);
  }
}
