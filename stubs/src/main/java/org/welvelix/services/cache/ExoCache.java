// Stand-in for the platform's cache region: a local in-memory map whose entries never expire.
package org.welvelix.services.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExoCache<K extends Serializable, V> {

  private final String         name;

  private final Map<K, V>      values = new ConcurrentHashMap<>();

  public ExoCache(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public V get(Serializable key) {
    return key == null ? null : values.get(key);
  }

  /**
   * Caches the value; a null value removes the key, so a read gives null either way.
   */
  public void put(K key, V value) {
    if (value == null) {
      values.remove(key);
    } else {
      values.put(key, value);
    }
  }

  public V remove(Serializable key) {
    return key == null ? null : values.remove(key);
  }

  public void clearCache() {
    values.clear();
  }

  /**
   * Hands each entry the selector picks to its onSelect, over a copy of the entries so that onSelect
   * may remove them.
   */
  public void select(CachedObjectSelector<? super K, ? super V> selector) {
    new HashMap<>(values).forEach((key, value) -> {
      CachedValue<V> info = new CachedValue<>(value);
      if (selector.select(key, info)) {
        selector.onSelect(this, key, info);
      }
    });
  }

  private record CachedValue<V>(V value) implements ObjectCacheInfo<V> {

    @Override
    public V get() {
      return value;
    }

    @Override
    public long getExpireTime() {
      return -1;
    }
  }
}
