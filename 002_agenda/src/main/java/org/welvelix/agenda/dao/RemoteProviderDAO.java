package org.welvelix.agenda.dao;

import org.welvelix.agenda.entity.RemoteProviderEntity;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;

public class RemoteProviderDAO extends GenericDAOJPAImpl<RemoteProviderEntity, Long> {

  /**
   * @param name the name of a provider
   * @return its row, null when none has that name
   */
  public RemoteProviderEntity findByName(String name) {
    return getEntityManager().createQuery("SELECT p FROM AgendaRemoteProvider p WHERE p.name = :name ORDER BY p.id",
                                          RemoteProviderEntity.class)
                             .setParameter("name", name)
                             .setMaxResults(1)
                             .getResultStream()
                             .findFirst()
                             .orElse(null);
  }
}
