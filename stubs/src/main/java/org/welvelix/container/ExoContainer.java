// Stand-in for the platform's component container: a plain registry of component instances by type.
package org.welvelix.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExoContainer {

  private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();

  /**
   * @return the instance registered under that type, else the first one assignable to it, else null
   */
  public <T> T getComponentInstanceOfType(Class<T> type) {
    Object component = components.get(type);
    if (component == null) {
      component = components.values().stream().filter(type::isInstance).findFirst().orElse(null);
    }
    return type.cast(component);
  }

  public void registerComponentInstance(Class<?> type, Object component) {
    components.put(type, component);
  }
}
