// Stand-in for the platform's view of a cached value, as handed to a cache selector.
package org.welvelix.services.cache;

public interface ObjectCacheInfo<V> {

  V get();
}
