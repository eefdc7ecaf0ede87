// Stand-in for the platform's listener service: broadcasts each signal to the listeners of its name, synchronously, in the order they were added.
package org.welvelix.services.listener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

public class ListenerService {

  private static final Log                             LOG       = ExoLogger.getLogger(ListenerService.class);

  private final Map<String, List<Listener<?, ?>>>      listeners = new ConcurrentHashMap<>();

  public void addListener(String eventName, Listener<?, ?> listener) {
    listeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(listener);
  }

  public <S, D> void broadcast(String eventName, S source, D data) {
    broadcast(new Event<>(eventName, source, data));
  }

  /**
   * A listener that fails is logged and does not keep the next ones from being called.
   */
  @SuppressWarnings("unchecked")
  public <S, D> void broadcast(Event<S, D> event) {
    for (Listener<?, ?> listener : listeners.getOrDefault(event.getEventName(), List.of())) {
      try {
        ((Listener<S, D>) listener).onEvent(event);
      } catch (Exception e) {
        LOG.warn("Listener of {} failed", event.getEventName(), e);
      }
    }
  }
}
