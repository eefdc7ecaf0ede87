// Stand-in for the platform's selector of cache entries, which an ExoCache applies to each of its entries.
package org.welvelix.services.cache;

import java.io.Serializable;

public interface CachedObjectSelector<K extends Serializable, V> {

  boolean select(K key, ObjectCacheInfo<? extends V> objectCacheInfo);

  void onSelect(ExoCache<? extends K, ? extends V> cache, K key, ObjectCacheInfo<? extends V> objectCacheInfo) throws Exception;
}
