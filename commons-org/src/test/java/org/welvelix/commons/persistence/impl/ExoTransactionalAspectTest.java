package org.welvelix.commons.persistence.impl;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;
import jakarta.persistence.RollbackException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Unit tests of the transaction handling of {@link ExoTransactionalAspect}.
 */
@ExtendWith(MockitoExtension.class)
class ExoTransactionalAspectTest {

  /**
   * A single shared instance so assertSame proves the aspect returns the method's own result.
   */
  private static final Object RESULT = new Object();

  private @Mock ProceedingJoinPoint point;

  private @Mock EntityManagerService entityManagerService;

  private @Mock EntityManager entityManager;

  private @Mock EntityTransaction transaction;

  /**
   * Created directly, not through a proxy: each test drives proceed() with the mocked join point
   * and service.
   */
  private ExoTransactionalAspect aspect = new ExoTransactionalAspect();

  @BeforeEach
  void setUp() {
    // Lenient because some tests override these stubs or never reach them, and strict stubbing
    // would fail on unused stubs.
    lenient().when(entityManagerService.getEntityManager()).thenReturn(entityManager);
    lenient().when(entityManager.getTransaction()).thenReturn(transaction);
  }

  @Test
  void testCommitWhenTheMethodReturns() throws Throwable {
    // GIVEN no transaction is active at the first call, and one is once the aspect has started it
    when(transaction.isActive()).thenReturn(false, true);
    // AND a method that returns a result
    when(point.proceed()).thenReturn(RESULT);

    // THEN the result is returned
    assertSame(RESULT, aspect.proceed(point, entityManagerService));
    // AND the transaction started and was committed
    verify(transaction).begin();
    verify(transaction).commit();
    verify(transaction, never()).rollback();
  }

  @Test
  void testCommitWhenTheMethodThrows() throws Throwable {
    // GIVEN no transaction is active at the first call, and one is once the aspect has started it
    var error = new IllegalStateException("failure");
    // The first isActive() answer makes the aspect begin the transaction; the second says it is
    // active when the aspect decides its outcome.
    when(transaction.isActive()).thenReturn(false, true);
    // AND a method that throws
    when(point.proceed()).thenThrow(error);

    // THEN the original error is propagated
    var thrown = assertThrows(IllegalStateException.class, () -> aspect.proceed(point, entityManagerService));
    // The very same exception instance must come out, not a wrapper around it.
    assertSame(error, thrown);
    // AND the transaction was committed
    verify(transaction).commit();
    // A throwing method alone does not cause a rollback; only the rollback-only flag does.
    verify(transaction, never()).rollback();
  }

  @Test
  void testRollbackAndThrowWhenTheMethodReturnsAndTheTransactionIsMarkedRollbackOnly() throws Throwable {
    // GIVEN no transaction is active at the first call, and one is once the aspect has started it
    when(transaction.isActive()).thenReturn(false, true);
    // AND the transaction is marked as rollback only
    when(transaction.getRollbackOnly()).thenReturn(true);
    // AND a method that returns a result
    when(point.proceed()).thenReturn(RESULT);

    // THEN the method returns but the transaction is rolledback with a RollbackException
    assertThrows(RollbackException.class, () -> aspect.proceed(point, entityManagerService));
    // AND the transaction was rolledback
    verify(transaction).rollback();
    // The result is dropped: a rollback-only transaction turns a normal return into a
    // RollbackException.
    verify(transaction, never()).commit();
  }

  @Test
  void testRollbackAndKeepTheErrorWhenTheMethodThrowsAndTheTransactionIsMarkedRollbackOnly() throws Throwable {
    // GIVEN no transaction is active at the first call, and one is once the aspect has started it
    var error = new IllegalStateException("failure");
    when(transaction.isActive()).thenReturn(false, true);
    // AND the transaction is marked as rollback only
    when(transaction.getRollbackOnly()).thenReturn(true);
    // AND a method that throws
    when(point.proceed()).thenThrow(error);

    // THEN the original error is propagated after the rollback
    var thrown = assertThrows(IllegalStateException.class, () -> aspect.proceed(point, entityManagerService));
    // The method's own error wins over a RollbackException when the rollback-only transaction is
    // rolled back.
    assertSame(error, thrown);
    // AND the transaction was rolledback
    verify(transaction).rollback();
    verify(transaction, never()).commit();
  }

  @Test
  void testLeaveAJoinedTransactionToTheMethodThatBeganIt() throws Throwable {
    // GIVEN the transaction started by the caller is active: the method must take part without driving its outcome
    when(transaction.isActive()).thenReturn(true);
    // AND the active transaction is marked as rollback only
    lenient().when(transaction.getRollbackOnly()).thenReturn(true);
    when(point.proceed()).thenReturn(RESULT);

    // THEN the result is returned without issuing begin, commit or rollback
    assertSame(RESULT, aspect.proceed(point, entityManagerService));
    // The caller began this transaction, so the aspect must not begin, commit or roll it back even
    // when it is rollback-only.
    verify(transaction, never()).begin();
    verify(transaction, never()).commit();
    verify(transaction, never()).rollback();
  }

  @Test
  void testCloseTheEntityManagerItStartedWhenTheTransactionIsRolledBack() throws Throwable {
    // GIVEN no entity manager is open, so the aspect creates one
    when(entityManagerService.getEntityManager()).thenReturn(null);
    // With no EntityManager open, the aspect must create one and owns it for this call.
    when(entityManagerService.createEntityManager()).thenReturn(entityManager);
    when(transaction.isActive()).thenReturn(false, true);
    // AND the transaction is marked as rollback only
    when(transaction.getRollbackOnly()).thenReturn(true);
    when(point.proceed()).thenReturn(RESULT);

    // THEN the method returns but the transaction is rolledback with a RollbackException
    assertThrows(RollbackException.class, () -> aspect.proceed(point, entityManagerService));
    // AND the entity manager it created is closed
    verify(entityManagerService).closeEntityManager();
  }

}
