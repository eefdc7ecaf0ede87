package org.welvelix.agenda.service;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;

import java.util.Arrays;
import java.util.List;

import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.storage.AgendaEventStorage;
import org.welvelix.agenda.util.DecideContext;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

/**
 * Runs the steps that decide the attendees' answers: each step locks its event rows first, writes
 * under that lock in one transaction, and publishes its side effects once committed. A step run
 * inside another joins it when the outer one holds its locks.
 */
public class DecideSteps {

  private static final Log         LOG = ExoLogger.getLogger(DecideSteps.class);

  private final AgendaEventStorage agendaEventStorage;

  public DecideSteps(AgendaEventStorage agendaEventStorage) {
    this.agendaEventStorage = agendaEventStorage;
  }

  /**
   * The body of a step.
   */
  @FunctionalInterface
  public interface Step<T, E extends Exception> {
    T run() throws E;
  }

  /**
   * @param event an event or a date of a series
   * @return the target of a step on it: a date locks its series, any other event its own row
   */
  public static DecideTarget targetOf(Event event) {
    long lockedId = event.getParentId() == 0 ? event.getId() : event.getParentId();
    return new DecideTarget(List.of(lockedId), event.getId(), event.getParentId());
  }

  /**
   * @param seriesIds series to lock, in that order
   * @return the target of a step on these series
   */
  public static DecideTarget targetOfSeries(long[] seriesIds) {
    return new DecideTarget(Arrays.stream(seriesIds).boxed().toList(), seriesIds[0], 0);
  }

  /**
   * Runs a step on the target.
   *
   * @param target the rows to lock
   * @param step the body of the step
   * @return what the body returns
   * @throws E what the body throws, after the step's writes are rolled back
   */
  public <T, E extends Exception> T decide(DecideTarget target, Step<T, E> step) throws E {
    DecideContext outer = DecideContext.current();
    if (outer != null) {
      return join(outer, target, step);
    }
    EntityManager entityManager = ExoContainerContext.getService(EntityManagerService.class).getEntityManager();
    EntityTransaction transaction = entityManager.getTransaction();
    if (transaction.isActive()) {
      throw new IllegalStateException("A decide step may not run inside a transaction it did not begin");
    }
    DecideContext context = DecideContext.open();
    boolean success = false;
    try {
      transaction.begin();
      // Entities read before the step may be stale: the step reads the rows it locked anew.
      entityManager.clear();
      agendaEventStorage.lockEvents(target.lockedEventIds());
      target.lockedEventIds().forEach(context::addLockedEvent);
      T result = step.run();
      if (transaction.getRollbackOnly()) {
        throw new IllegalStateException("The decide step marked its transaction for rollback");
      }
      transaction.commit();
      success = true;
      return result;
    } finally {
      if (!success && transaction.isActive()) {
        transaction.rollback();
      }
      if (!success) {
        entityManager.clear();
      }
      context.close();
      publish(context, success);
    }
  }

  /**
   * Runs a step whose body throws two kinds of checked exceptions, which reach the caller as they
   * are thrown.
   *
   * @see #decide(DecideTarget, Step)
   */
  public <T, E extends Exception, F extends Exception> T decide(DecideTarget target,
                                                                Step<T, Exception> step,
                                                                Class<E> thrown,
                                                                Class<F> otherThrown) throws E, F {
    try {
      return decide(target, step);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      if (thrown.isInstance(e)) {
        throw thrown.cast(e);
      } else if (otherThrown.isInstance(e)) {
        throw otherThrown.cast(e);
      }
      throw new IllegalStateException(e);
    }
  }

  /**
   * Evicts the cached copies of the events of a step, then runs its side effects if it succeeded. A
   * failing side effect does not keep the next ones from running.
   *
   * @param context the closed context of the step
   * @param success whether the step was committed
   */
  void publish(DecideContext context, boolean success) {
    agendaEventStorage.evictEvents(context.getEventIds());
    if (!success) {
      return;
    }
    for (Runnable effect : context.getEffects()) {
      try {
        effect.run();
      } catch (RuntimeException e) {
        LOG.warn("A side effect of a decide step failed", e);
      }
    }
  }

  private <T, E extends Exception> T join(DecideContext outer, DecideTarget target, Step<T, E> step) throws E {
    if (!outer.holdsLocks(target.lockedEventIds())) {
      throw new IllegalStateException("A nested decide step may only work on rows its outermost step locked: "
          + target.lockedEventIds());
    }
    DecideContext.Savepoint savepoint = outer.savepoint();
    try {
      return step.run();
    } catch (Exception | Error e) { // NOSONAR the nested step's effects are dropped whatever it throws
      outer.rollbackTo(savepoint);
      throw e;
    }
  }
}
