/*
 * Checks that clearing the futures of a FutureMap while a load is pending still lets that load
 * return its value to its caller, but keeps the value out of the cache. Two latches order the
 * steps: the loader signals that it has started, then blocks until the clear is done.
 */
package org.welvelix.commons.cache.future;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class FutureCacheTest {

  @Test
  void testClearFuturesInvalidatesTheLoadsInFlight() throws Exception {
    var loadStarted = new CountDownLatch(1);
    var clearingDone = new CountDownLatch(1);
    // The loader blocks on clearingDone, so clearFutures() runs while its future is still pending.
    var futureCache = new FutureMap<String, String, Object>((cache, key) -> {
      loadStarted.countDown();
      // keep the load in flight until FutureCache.clearFutures() has been called
      clearingDone.await(10, TimeUnit.SECONDS);
      return "previous value";
    });
    var loadedValue = new AtomicReference<String>();

    var loadThread = new Thread(() -> loadedValue.set(futureCache.get(null, "key")));
    loadThread.start();
    try {
      // Clearing only after loadStarted fires ensures the clear races a load that has really
      // begun.
      assertTrue(loadStarted.await(10, TimeUnit.SECONDS));
      futureCache.clearFutures();
    } finally {
      // Releasing the latch in finally unblocks the loader even if the assertion above fails.
      clearingDone.countDown();
      loadThread.join(10_000);
    }

    assertEquals("previous value", loadedValue.get(), "The load in flight returns its value to its reader");
    // A null result shows that the late result was not stored after the clear.
    assertNull(futureCache.get("key"), "The load in flight caches its value after the clear");
  }
}
