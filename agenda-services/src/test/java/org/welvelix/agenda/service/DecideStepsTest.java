/*
 * Tests how DecideSteps runs a unit of work ("step") under row locks, and how DecideContext
 * collects what a step leaves behind. targetOf maps an event to the rows to lock: the series row
 * for a date, otherwise the event's own row. decide lets a nested step join an outermost step only
 * when the row it needs is already locked. It refuses an outermost step that would run inside a
 * transaction opened by its caller. When a nested step fails, only the effects, merged shares and
 * eviction records it added are undone. publish evicts the cached events first, then runs the
 * queued effects, and only on success. The thread's DecideContext is shared by every call in a
 * test and is closed after each test.
 */
package org.welvelix.agenda.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.storage.AgendaEventStorage;
import org.welvelix.agenda.util.DecideContext;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.mockito.MockedStatic;

class DecideStepsTest {

  /**
   * A mock, so tests can check that nested steps never call lockEvents and that publish calls
   * evictEvents with the locked ids.
   */
  private final AgendaEventStorage eventStorage = mock(AgendaEventStorage.class);

  private final DecideSteps        decideSteps  = new DecideSteps(eventStorage);

  /**
   * Several tests open a context and never close it, so this closes it here and the next test on
   * the thread starts with no current context.
   */
  @AfterEach
  void closeContext() {
    DecideContext context = DecideContext.current();
    if (context != null) {
      context.close();
    }
  }

  @Test
  void aStepOnADateLocksItsSeries() {
    Event date = new Event();
    date.setId(5L);
    date.setParentId(1L);

    // A date with id 5 and parent 1 gives lock ids [1], event id 5 and parent id 1, so the lock
    // falls on the series row rather than on the date.
    DecideTarget target = DecideSteps.targetOf(date);

    assertEquals(List.of(1L), target.lockedEventIds());
    assertEquals(5L, target.eventId());
    assertEquals(1L, target.parentId());
  }

  @Test
  void aStepOnAnEventOfNoSeriesLocksItsOwnRow() {
    Event event = new Event();
    event.setId(5L);

    DecideTarget target = DecideSteps.targetOf(event);

    assertEquals(List.of(5L), target.lockedEventIds());
    assertEquals(5L, target.eventId());
    // With no parent set, the parent id reads 0 and the event's own id 5 becomes the locked row.
    assertEquals(0L, target.parentId());
  }

  @Test
  void aNestedStepOnARowTheOutermostStepDidNotLockIsRefused() {
    // Opening a context and adding row 1 stands in for an outermost step that already holds the
    // lock on row 1.
    DecideContext context = DecideContext.open();
    context.addLockedEvent(1L);

    AtomicBoolean ran = new AtomicBoolean();
    // Row 2 is not among the locked ids {1}, so decide throws before it calls the supplier.
    assertThrows(IllegalStateException.class,
                 () -> decideSteps.decide(DecideSteps.targetOfSeries(new long[] { 2L }), () -> {
                   ran.set(true);
                   return null;
                 }));

    // The refused step must not run at all
    assertFalse(ran.get(), "the nested step ran on a row nobody locked");
  }

  @Test
  void aNestedStepOnADateOfTheLockedSeriesJoinsTheOutermostStep() {
    DecideContext context = DecideContext.open();
    context.addLockedEvent(1L);

    Event date = new Event();
    date.setId(5L);
    date.setParentId(1L);

    // Parent 1 is already locked, so the step joins the outer one and returns the supplier's value
    // without taking a new lock.
    assertEquals("decided", decideSteps.decide(DecideSteps.targetOf(date), () -> "decided"));
    verify(eventStorage, never()).lockEvents(any());
  }

  @Test
  void aStepCalledInsideATransactionOnAThreadWithNoContainerIsRefused() {
    // An outermost step must not run inside a transaction opened by its caller
    EntityManagerService entityManagerService = mock(EntityManagerService.class);
    EntityManager entityManager = mock(EntityManager.class);
    EntityTransaction transaction = mock(EntityTransaction.class);
    when(entityManagerService.getEntityManager()).thenReturn(entityManager);
    when(entityManager.getTransaction()).thenReturn(transaction);
    when(transaction.isActive()).thenReturn(true);

    Event event = new Event();
    event.setId(1L);

    // No DecideContext is open, so decide treats the call as an outermost step. The static mock
    // supplies a container whose entity manager reports an active transaction, and that active
    // transaction causes the refusal.
    try (MockedStatic<ExoContainerContext> containerContext = mockStatic(ExoContainerContext.class)) {
      containerContext.when(ExoContainerContext::getCurrentContainerIfPresent).thenReturn(mock(ExoContainer.class));
      containerContext.when(() -> ExoContainerContext.getService(EntityManagerService.class))
                      .thenReturn(entityManagerService);

      IllegalStateException refusal =
                                    assertThrows(IllegalStateException.class,
                                                 () -> decideSteps.decide(DecideSteps.targetOf(event), () -> "decided"));
      assertTrue(refusal.getMessage().contains("inside a transaction it did not begin"), refusal.getMessage());
    }

    // The refusal comes before any lock is requested.
    verify(eventStorage, never()).lockEvents(any());
  }

  @Test
  void aFailedNestedStepDropsItsOwnSideEffectsOnly() {
    DecideContext context = DecideContext.open();
    context.addLockedEvent(1L);

    Runnable outer = mock(Runnable.class);
    DecideContext.queue(outer);
    assertThrows(IllegalArgumentException.class,
                 () -> decideSteps.decide(DecideSteps.targetOfSeries(new long[] { 1L }), () -> {
                   DecideContext.queue(mock(Runnable.class));
                   DecideContext.recordEvent(8L);
                   throw new IllegalArgumentException("failed after a write");
                 }));

    // The effect the outer step queued stays, and the nested step's queued effect is discarded.
    assertEquals(List.of(outer), context.getEffects());
    // The id the failed step recorded stays, so the later eviction still covers row 8.
    assertTrue(context.getEventIds().contains(8L), "an event the failed step read is no longer evicted");
  }

  @Test
  void theSharesOfOneKeyMakeOneEffect() {
    DecideContext context = DecideContext.open();
    List<List<String>> runs = new ArrayList<>();

    // Shares queued under one key are gathered into a single effect, which runs once with all its
    // values in queue order. With two keys here, there are two effects.
    DecideContext.queueMerged("first", "first-1", runs::add);
    DecideContext.queueMerged("second", "second-1", runs::add);
    DecideContext.queueMerged("first", "first-2", runs::add);

    context.getEffects().forEach(Runnable::run);

    // Effects keep the order in which their key first appeared.
    assertEquals(List.of(List.of("first-1", "first-2"), List.of("second-1")), runs);
  }

  @Test
  void aShareDroppedWithItsNestedStepTakesNoPartInTheEffect() {
    // The outer step contributes first, then a nested step contributes and
    // fails: only the outer share remains in the effect.
    DecideContext context = DecideContext.open();
    context.addLockedEvent(1L);
    List<List<String>> runs = new ArrayList<>();

    DecideContext.queueMerged("key", "kept", runs::add);
    assertThrows(IllegalArgumentException.class,
                 () -> decideSteps.decide(DecideSteps.targetOfSeries(new long[] { 1L }), () -> {
                   DecideContext.queueMerged("key", "dropped", runs::add);
                   throw new IllegalArgumentException("failed after a promotion");
                 }));

    // Running the effects here shows which shares survived the nested failure.
    context.getEffects().forEach(Runnable::run);

    assertEquals(List.of(List.of("kept")), runs);
  }

  @Test
  void aDroppedFirstShareLeavesTheEffectToTheShareKept() {
    // The mirror case: the nested step contributes first and fails, then the
    // outer step merges again. The effect is still due, with the dropped share
    // left out.
    DecideContext context = DecideContext.open();
    context.addLockedEvent(1L);
    List<List<String>> runs = new ArrayList<>();

    assertThrows(IllegalArgumentException.class,
                 () -> decideSteps.decide(DecideSteps.targetOfSeries(new long[] { 1L }), () -> {
                   DecideContext.queueMerged("key", "dropped", runs::add);
                   throw new IllegalArgumentException("failed after a promotion");
                 }));
    // The key's effect is still queued even though the share that created it was dropped.
    DecideContext.queueMerged("key", "kept", runs::add);

    context.getEffects().forEach(Runnable::run);

    assertEquals(List.of(List.of("kept")), runs);
  }

  @Test
  void thePublicationEvictsBeforeItRunsTheSideEffects() {
    DecideContext context = DecideContext.open();
    context.addLockedEvent(1L);
    Runnable effect = mock(Runnable.class);
    DecideContext.queue(effect);
    // publish is given the context only after it is closed.
    context.close();

    // true marks a successful step, so the eviction of row 1 must come before the effect runs.
    decideSteps.publish(context, true);

    InOrder inOrder = inOrder(eventStorage, effect);
    inOrder.verify(eventStorage).evictEvents(Set.of(1L));
    inOrder.verify(effect).run();
  }

  @Test
  void aFailedStepPublishesItsEvictionsOnly() {
    DecideContext context = DecideContext.open();
    context.addLockedEvent(1L);
    Runnable effect = mock(Runnable.class);
    DecideContext.queue(effect);
    context.close();

    // false marks a failed step: the locked rows are still evicted, but the queued effects are
    // dropped.
    decideSteps.publish(context, false);

    verify(eventStorage).evictEvents(Set.of(1L));
    verify(effect, never()).run();
  }

  @Test
  void aFailingSideEffectDoesNotStopTheNextOnes() {
    DecideContext context = DecideContext.open();
    Runnable failing = mock(Runnable.class);
    // The first effect throws when run.
    doThrow(new IllegalStateException("listener failure")).when(failing).run();
    Runnable next = mock(Runnable.class);
    DecideContext.queue(failing);
    DecideContext.queue(next);
    context.close();

    // publish keeps going past the failing effect, so the next one still runs.
    decideSteps.publish(context, true);

    verify(next).run();
  }

}
