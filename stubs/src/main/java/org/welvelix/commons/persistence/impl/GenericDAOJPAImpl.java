// Stand-in for the platform's generic JPA DAO: counts the entities of one type through the thread's EntityManager.
package org.welvelix.commons.persistence.impl;

import jakarta.persistence.EntityManager;

import java.lang.reflect.ParameterizedType;

import org.welvelix.container.ExoContainerContext;

public class GenericDAOJPAImpl<E, I> {

  private final Class<E> entityClass;

  @SuppressWarnings("unchecked")
  public GenericDAOJPAImpl() {
    Class<?> type = getClass();
    while (type.getSuperclass() != GenericDAOJPAImpl.class) {
      type = type.getSuperclass();
    }
    entityClass = (Class<E>) ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
  }

  public Long count() {
    EntityManager entityManager = getEntityManager();
    String entityName = entityManager.getMetamodel().entity(entityClass).getName();
    return entityManager.createQuery("SELECT COUNT(e) FROM " + entityName + " e", Long.class).getSingleResult();
  }

  /**
   * @return the EntityManager bound to the current thread by the EntityManagerService
   */
  protected EntityManager getEntityManager() {
    return ExoContainerContext.getService(EntityManagerService.class).getEntityManager();
  }
}
