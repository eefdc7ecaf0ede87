// Stand-in for the platform's generic JPA DAO: each write runs in the caller's transaction, or in one of its own when none is active.
package org.welvelix.commons.persistence.impl;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;

import java.lang.reflect.ParameterizedType;
import java.util.function.Supplier;

import org.welvelix.container.ExoContainerContext;

public class GenericDAOJPAImpl<E, I> {

  private final Class<E> entityClass = entityClass(getClass());

  public E find(I id) {
    return getEntityManager().find(entityClass, id);
  }

  public Long count() {
    EntityManager entityManager = getEntityManager();
    String entityName = entityManager.getMetamodel().entity(entityClass).getName();
    return entityManager.createQuery("SELECT COUNT(e) FROM " + entityName + " e", Long.class).getSingleResult();
  }

  public E create(E entity) {
    return inTransaction(() -> {
      getEntityManager().persist(entity);
      return entity;
    });
  }

  public E update(E entity) {
    return inTransaction(() -> getEntityManager().merge(entity));
  }

  public void delete(E entity) {
    inTransaction(() -> {
      EntityManager entityManager = getEntityManager();
      entityManager.remove(entityManager.contains(entity) ? entity : entityManager.merge(entity));
      return null;
    });
  }

  protected EntityManager getEntityManager() {
    EntityManagerService entityManagerService = ExoContainerContext.getService(EntityManagerService.class);
    if (entityManagerService.getEntityManager() == null) {
      entityManagerService.startRequest();
    }
    return entityManagerService.getEntityManager();
  }

  @SuppressWarnings("unchecked")
  private static <E> Class<E> entityClass(Class<?> type) {
    while (!(type.getGenericSuperclass() instanceof ParameterizedType parameterized
        && parameterized.getRawType() == GenericDAOJPAImpl.class)) {
      type = type.getSuperclass();
    }
    return (Class<E>) ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
  }

  /**
   * Runs a write in the active transaction, else in one begun and committed here.
   */
  protected <T> T inTransaction(Supplier<T> write) {
    EntityTransaction transaction = getEntityManager().getTransaction();
    if (transaction.isActive()) {
      return write.get();
    }
    transaction.begin();
    try {
      T result = write.get();
      transaction.commit();
      return result;
    } finally {
      if (transaction.isActive()) {
        transaction.rollback();
      }
    }
  }
}
