package org.welvelix.commons.cache.future;

/**
 * Loads the value of a key, in a context given by the caller.
 */
@FunctionalInterface
public interface Loader<K, V, C> {

  /**
   * A thrown exception reaches every waiting reader as the cause of an IllegalStateException.
   */
  V retrieve(C context, K key) throws Exception;
}
