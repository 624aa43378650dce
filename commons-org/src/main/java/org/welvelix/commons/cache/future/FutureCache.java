package org.welvelix.commons.cache.future;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A cache whose missing values are loaded once: the readers of a key that is being loaded wait for
 * that load. A load still in flight when {@link #clearFutures()} is called returns its value to its
 * readers but does not cache it.
 */
public abstract class FutureCache<K, V, C> {

  private final Loader<K, V, C> loader;

  private final ConcurrentMap<K, FutureTask<V>> futures = new ConcurrentHashMap<>();

  protected FutureCache(Loader<K, V, C> loader) {
    this.loader = loader;
  }

  /**
   * @return the cached value of the key, null when there is none
   */
  protected abstract V get(K key);

  protected abstract void put(K key, V value);

  public V get(C context, K key) {
    V value = get(key);
    if (value != null) {
      return value;
    }
    FutureTask<V> future = new FutureTask<>(() -> loader.retrieve(context, key));
    // putIfAbsent makes a single reader the loader of the key, and every other reader waits on the
    // task already in flight.
    FutureTask<V> inFlight = futures.putIfAbsent(key, future);
    if (inFlight != null) {
      return valueOf(inFlight);
    }
    // The load runs in the thread that won the race. A loader exception reaches it and every
    // waiter, wrapped in IllegalStateException.
    future.run();
    // The removal fails when clearFutures ran during the load, and the value is then returned but
    // not cached.
    boolean cleared = !futures.remove(key, future);
    value = valueOf(future);
    // A null value is never cached, so such a key is loaded again by the next reader.
    if (value != null && !cleared) {
      put(key, value);
    }
    return value;
  }

  public void clearFutures() {
    futures.clear();
  }

  private V valueOf(FutureTask<V> future) {
    try {
      return future.get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    } catch (ExecutionException e) {
      throw new IllegalStateException("Cannot load the value", e.getCause());
    }
  }
}
