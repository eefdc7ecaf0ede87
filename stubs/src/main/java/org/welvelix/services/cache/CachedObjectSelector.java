// Stand-in for the platform's cache selector: picks entries of a cache and acts on each one picked.
package org.welvelix.services.cache;

import java.io.Serializable;

/**
 * Picks the entries of a cache to act on, for instance to evict them.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public interface CachedObjectSelector<K extends Serializable, V> {

  /**
   * @return true when the entry is to be acted on
   */
  boolean select(K key, ObjectCacheInfo<? extends V> info);

  /**
   * Acts on an entry that {@link #select(Serializable, ObjectCacheInfo)} picked.
   */
  void onSelect(ExoCache<? extends K, ? extends V> cache, K key, ObjectCacheInfo<? extends V> info);
}
