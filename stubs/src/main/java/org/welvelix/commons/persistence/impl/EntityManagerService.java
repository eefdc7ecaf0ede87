// Stand-in for the platform's entity manager service: one entity manager bound to each thread for the time of a request.
package org.welvelix.commons.persistence.impl;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

public class EntityManagerService {

  private final ThreadLocal<EntityManager> entityManager = new ThreadLocal<>();

  private final EntityManagerFactory       entityManagerFactory;

  public EntityManagerService(EntityManagerFactory entityManagerFactory) {
    this.entityManagerFactory = entityManagerFactory;
  }

  public EntityManagerFactory getEntityManagerFactory() {
    return entityManagerFactory;
  }

  /**
   * @return the entity manager of the current thread's request, null outside a request
   */
  public EntityManager getEntityManager() {
    return entityManager.get();
  }

  /**
   * Starts a request on the current thread, binding a new entity manager to it.
   */
  public void startRequest() {
    entityManager.set(entityManagerFactory.createEntityManager());
  }

  /**
   * Ends the request of the current thread, closing its entity manager.
   */
  public void endRequest() {
    EntityManager current = entityManager.get();
    entityManager.remove();
    if (current != null && current.isOpen()) {
      if (current.getTransaction().isActive()) {
        current.getTransaction().rollback();
      }
      current.close();
    }
  }
}
