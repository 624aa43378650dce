/*
 * Unit-tests TransactionCallbacks.afterCompletion with mocks of EntityManagerService,
 * EntityManager and a Hibernate Transaction. A callback is registered only when an entity manager
 * exists and its transaction is an active Hibernate Transaction; the method then returns true.
 * Otherwise it returns false and the callback is never run. The tests capture the registered
 * Synchronization and drive its phases by hand. A counter records how often the callback ran.
 */
package io.melbetro.common;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;
import jakarta.transaction.Status;
import jakarta.transaction.Synchronization;

import java.util.concurrent.atomic.AtomicInteger;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.hibernate.Transaction;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@ExtendWith(MockitoExtension.class)
class TransactionCallbacksTest {

  @Mock
  private EntityManagerService entityManagerService;

  @Mock
  private EntityManager        entityManager;

  @Mock
  private Transaction          transaction;

  /**
   * Counts callback runs; each run of callback adds one.
   */
  private AtomicInteger        callbackRuns = new AtomicInteger();

  private Runnable             callback     = callbackRuns::incrementAndGet;

  @BeforeEach
  void setUp() {
    // Lenient because some tests never reach these stubs, for instance when the service is null,
    // and strict Mockito stubbing would otherwise fail them as unused.
    lenient().when(entityManagerService.getEntityManager()).thenReturn(entityManager);
    lenient().when(entityManager.getTransaction()).thenReturn(transaction);
  }

  @Test
  void testRunTheCallbackOnceTheActiveTransactionCompletes() {
    when(transaction.isActive()).thenReturn(true);

    // True here only means the callback was registered; it has not run yet.
    assertTrue(TransactionCallbacks.afterCompletion(entityManagerService, callback));

    // The transaction still runs: the callback is deferred to its end
    assertEquals(0, callbackRuns.get(), "The callback runs once the transaction completes");
    ArgumentCaptor<Synchronization> synchronization = ArgumentCaptor.forClass(Synchronization.class);
    verify(transaction).registerSynchronization(synchronization.capture());

    // beforeCompletion must not run the callback.
    synchronization.getValue().beforeCompletion();
    assertEquals(0, callbackRuns.get());

    // The callback runs on commit, counter 0 to 1.
    synchronization.getValue().afterCompletion(Status.STATUS_COMMITTED);
    assertEquals(1, callbackRuns.get());

    // It also runs on rollback, 1 to 2, and nothing stops a second completion from running it
    // again.
    synchronization.getValue().afterCompletion(Status.STATUS_ROLLEDBACK);
    assertEquals(2, callbackRuns.get());
  }

  @Test
  void testLogTheCallbackErrors() {
    when(transaction.isActive()).thenReturn(true);
    assertTrue(TransactionCallbacks.afterCompletion(entityManagerService, () -> {
      throw new IllegalStateException("eviction failed");
    }));

    ArgumentCaptor<Synchronization> synchronization = ArgumentCaptor.forClass(Synchronization.class);
    verify(transaction).registerSynchronization(synchronization.capture());
    // The callback's exception must not escape afterCompletion, otherwise this test would fail.
    synchronization.getValue().afterCompletion(Status.STATUS_COMMITTED);
  }

  @Test
  void testNoCallbackWithoutActiveTransaction() {
    when(transaction.isActive()).thenReturn(false);

    assertFalse(TransactionCallbacks.afterCompletion(entityManagerService, callback));

    // With no active transaction nothing is registered, so the callback can never run later.
    verify(transaction, never()).registerSynchronization(any());
    assertEquals(0, callbackRuns.get());
  }

  @Test
  void testNoCallbackWithoutEntityManager() {
    when(entityManagerService.getEntityManager()).thenReturn(null);

    assertFalse(TransactionCallbacks.afterCompletion(entityManagerService, callback));
    // A null service is also accepted and yields false rather than an exception.
    assertFalse(TransactionCallbacks.afterCompletion(null, callback));
    assertEquals(0, callbackRuns.get());
  }

  @Test
  void testNoCallbackWithAnotherTransactionImplementation() {
    // A plain JPA EntityTransaction offers no registerSynchronization, so it is rejected even
    // though it is active.
    EntityTransaction jpaTransaction = mock(EntityTransaction.class);
    // Lenient because the type check may reject the transaction before isActive is called.
    lenient().when(jpaTransaction.isActive()).thenReturn(true);
    when(entityManager.getTransaction()).thenReturn(jpaTransaction);

    assertFalse(TransactionCallbacks.afterCompletion(entityManagerService, callback));
    assertEquals(0, callbackRuns.get());
  }

}
