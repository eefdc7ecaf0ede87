package org.welvelix.agenda.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The state of the decide step running on the current thread: the event rows it locked, the events
 * it changed, whose cached copies are evicted once it ends, and the side effects it publishes after
 * its commit.
 */
public class DecideContext {

  private static final ThreadLocal<DecideContext> CURRENT        = new ThreadLocal<>();

  private final Set<Long>                         lockedEventIds = new LinkedHashSet<>();

  private final Set<Long>                         eventIds       = new LinkedHashSet<>();

  private final List<Runnable>                    effects        = new ArrayList<>();

  private final Map<String, MergedEffect<?>>      mergedEffects  = new HashMap<>();

  /**
   * Opens a context and binds it to the current thread.
   *
   * @return the opened context
   */
  public static DecideContext open() {
    DecideContext context = new DecideContext();
    CURRENT.set(context);
    return context;
  }

  /**
   * @return the context bound to the current thread, else null
   */
  public static DecideContext current() {
    return CURRENT.get();
  }

  /**
   * Queues a side effect to run once the current step is committed, or runs it at once when no step
   * is running.
   *
   * @param effect the side effect
   */
  public static void queue(Runnable effect) {
    DecideContext context = current();
    if (context == null) {
      effect.run();
    } else {
      context.effects.add(effect);
    }
  }

  /**
   * Queues one share of an effect that runs once for all the shares queued under the same key, at
   * the place of the first one. With no step running, the effect runs at once with this share.
   *
   * @param key the key naming the effect
   * @param share the share to hand to the effect
   * @param effect the effect, called with the shares in the order they were queued
   */
  @SuppressWarnings("unchecked")
  public static <S> void queueMerged(String key, S share, Consumer<List<S>> effect) {
    DecideContext context = current();
    if (context == null) {
      effect.accept(List.of(share));
      return;
    }
    MergedEffect<S> merged = (MergedEffect<S>) context.mergedEffects.get(key);
    if (merged == null) {
      merged = new MergedEffect<>(effect);
      context.mergedEffects.put(key, merged);
      context.effects.add(merged);
    }
    merged.shares.add(share);
  }

  /**
   * Records an event whose cached copy is evicted once the current step ends, committed or not.
   *
   * @param eventId the event id
   */
  public static void recordEvent(long eventId) {
    DecideContext context = current();
    if (context != null) {
      context.eventIds.add(eventId);
    }
  }

  /**
   * Unbinds the context from the current thread; what it holds stays readable.
   */
  public void close() {
    if (CURRENT.get() == this) {
      CURRENT.remove();
    }
  }

  public void addLockedEvent(long eventId) {
    lockedEventIds.add(eventId);
  }

  /**
   * @param eventIds event ids
   * @return whether this context holds the lock of every one of them
   */
  public boolean holdsLocks(List<Long> eventIds) {
    return lockedEventIds.containsAll(eventIds);
  }

  /**
   * @return the events locked or recorded by the step
   */
  public Set<Long> getEventIds() {
    Set<Long> ids = new LinkedHashSet<>(lockedEventIds);
    ids.addAll(eventIds);
    return ids;
  }

  public List<Runnable> getEffects() {
    return effects;
  }

  public int getEffectCount() {
    return effects.size();
  }

  /**
   * @return a mark of the effects queued so far, which a failed nested step goes back to
   */
  public Savepoint savepoint() {
    Map<MergedEffect<?>, Integer> shareCounts = new HashMap<>();
    mergedEffects.values().forEach(merged -> shareCounts.put(merged, merged.shares.size()));
    return new Savepoint(effects.size(), shareCounts);
  }

  /**
   * Drops the effects and shares queued since the savepoint. The recorded events are kept, so their
   * cached copies are still evicted.
   *
   * @param savepoint the mark to go back to
   */
  public void rollbackTo(Savepoint savepoint) {
    effects.subList(savepoint.effectCount(), effects.size()).clear();
    mergedEffects.values().removeIf(merged -> {
      int kept = savepoint.shareCounts().getOrDefault(merged, 0);
      merged.shares.subList(kept, merged.shares.size()).clear();
      return kept == 0;
    });
  }

  /**
   * A mark of the effects queued at a moment of a step.
   */
  public record Savepoint(int effectCount, Map<MergedEffect<?>, Integer> shareCounts) {
  }

  /**
   * An effect run once with all the shares queued under its key.
   */
  public static class MergedEffect<S> implements Runnable {

    private final Consumer<List<S>> effect;

    private final List<S>           shares = new ArrayList<>();

    private MergedEffect(Consumer<List<S>> effect) {
      this.effect = effect;
    }

    @Override
    public void run() {
      if (!shares.isEmpty()) {
        effect.accept(List.copyOf(shares));
      }
    }
  }
}
