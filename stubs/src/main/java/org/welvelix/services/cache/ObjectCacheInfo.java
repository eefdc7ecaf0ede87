// Stand-in for the platform's view of one cached value, handed to a CachedObjectSelector.
package org.welvelix.services.cache;

/**
 * A value held in a cache.
 *
 * @param <V> the type of the value
 */
public interface ObjectCacheInfo<V> {

  /**
   * @return the cached value
   */
  V get();

  /**
   * @return the time, in milliseconds since the epoch, at which the value expires, or -1 if never
   */
  long getExpireTime();
}
