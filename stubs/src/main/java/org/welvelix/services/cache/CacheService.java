// Stand-in for the platform's cache service: one in-memory ExoCache per region name, made on first use.
package org.welvelix.services.cache;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheService {

  private final Map<String, ExoCache<?, ?>> caches = new ConcurrentHashMap<>();

  @SuppressWarnings("unchecked")
  public <K extends Serializable, V> ExoCache<K, V> getCacheInstance(String region) {
    return (ExoCache<K, V>) caches.computeIfAbsent(region, ExoCache::new);
  }
}
