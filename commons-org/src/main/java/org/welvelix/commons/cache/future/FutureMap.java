package org.welvelix.commons.cache.future;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link FutureCache} that keeps its values in a map.
 */
public class FutureMap<K, V, C> extends FutureCache<K, V, C> {

  /**
   * A concurrent map rejects null values, and FutureCache never puts one.
   */
  private final Map<K, V> values = new ConcurrentHashMap<>();

  public FutureMap(Loader<K, V, C> loader) {
    super(loader);
  }

  @Override
  protected V get(K key) {
    return values.get(key);
  }

  @Override
  protected void put(K key, V value) {
    values.put(key, value);
  }
}
