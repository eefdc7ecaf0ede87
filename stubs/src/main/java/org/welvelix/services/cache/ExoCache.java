// Stand-in for the platform's cache: a region of values held in memory by key.
package org.welvelix.services.cache;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExoCache<K extends Serializable, V> {

  private final String  name;

  private final Map<K, V> values = new ConcurrentHashMap<>();

  public ExoCache(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public V get(Serializable key) {
    return values.get(key);
  }

  public void put(K key, V value) {
    if (value == null) {
      values.remove(key);
    } else {
      values.put(key, value);
    }
  }

  public V remove(Serializable key) {
    return values.remove(key);
  }

  public void clearCache() {
    values.clear();
  }

  /**
   * Calls the selector's onSelect with each entry it selects.
   */
  public void select(CachedObjectSelector<K, V> selector) throws Exception {
    for (Map.Entry<K, V> entry : values.entrySet()) {
      ObjectCacheInfo<V> info = entry::getValue;
      if (selector.select(entry.getKey(), info)) {
        selector.onSelect(this, entry.getKey(), info);
      }
    }
  }
}
