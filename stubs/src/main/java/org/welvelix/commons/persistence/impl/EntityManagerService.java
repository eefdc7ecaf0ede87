// Stand-in for the platform's entity manager service: holds the persistence unit's factory and binds one EntityManager to each thread between startRequest and endRequest.
package org.welvelix.commons.persistence.impl;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

public class EntityManagerService {

  private final EntityManagerFactory        entityManagerFactory;

  private final ThreadLocal<EntityManager> threadEntityManager = new ThreadLocal<>();

  public EntityManagerService(EntityManagerFactory entityManagerFactory) {
    this.entityManagerFactory = entityManagerFactory;
  }

  public EntityManagerFactory getEntityManagerFactory() {
    return entityManagerFactory;
  }

  /**
   * @return the EntityManager bound to the current thread, or null outside a request
   */
  public EntityManager getEntityManager() {
    return threadEntityManager.get();
  }

  public void startRequest() {
    if (threadEntityManager.get() == null) {
      threadEntityManager.set(entityManagerFactory.createEntityManager());
    }
  }

  /**
   * Closes the thread's EntityManager, rolling back a transaction left open.
   */
  public void endRequest() {
    EntityManager entityManager = threadEntityManager.get();
    threadEntityManager.remove();
    if (entityManager != null) {
      if (entityManager.getTransaction().isActive()) {
        entityManager.getTransaction().rollback();
      }
      entityManager.close();
    }
  }
}
