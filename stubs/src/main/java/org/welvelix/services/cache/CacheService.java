// Stand-in for the platform's cache service: hands out one in-memory cache per region name.
package org.welvelix.services.cache;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheService {

  private final Map<String, ExoCache<? extends Serializable, ?>> caches = new ConcurrentHashMap<>();

  @SuppressWarnings("unchecked")
  public <K extends Serializable, V> ExoCache<K, V> getCacheInstance(String region) {
    return (ExoCache<K, V>) caches.computeIfAbsent(region, ExoCache::new);
  }
}
