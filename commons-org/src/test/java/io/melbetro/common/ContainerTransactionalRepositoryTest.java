/*
 * Checks that ContainerTransactionalAspect.proceedAtomically runs an advised method, here a mocked
 * join point, in one transaction that covers both Spring Data repository writes and kernel DAO
 * writes. Each test stubs proceed() to write through testJpaDao and sometimes SettingContextDAO,
 * and may then throw. It then compares row counts taken before and after to prove a commit or a
 * rollback. Every aspect call and every kernel count runs inside its own
 * RequestLifeCycle.begin/end pair. A test that commits data deletes it again, so the next test's
 * counts start from the same rows.
 */
package io.melbetro.common;

import io.melbetro.spring.module.dao.TestJpaDao;
import io.melbetro.spring.module.entity.TestJpaEntity;

import jakarta.persistence.EntityManager;

import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.jpa.CommonsDAOJPAImplTest;
import org.welvelix.settings.jpa.dao.SettingContextDAO;
import org.welvelix.settings.jpa.entity.ContextEntity;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Verifies that the atomic methods also manage the repository transactions, as
 * they do for kernel data.
 */
@SpringJUnitConfig(CommonsDAOJPAImplTest.class)
public class ContainerTransactionalRepositoryTest extends CommonsDAOJPAImplTest {

  /**
   * Spring-injected repository whose count() gives the baseline and the final check of each test.
   */
  @Autowired
  private TestJpaDao testJpaDao;

  @Test
  public void repositoryWritesRollBackWithTheAtomicMethod() throws Throwable {
    long entitiesCount = testJpaDao.count();
    IllegalStateException error = new IllegalStateException("Failure after the repository write");
    ProceedingJoinPoint point = mock(ProceedingJoinPoint.class);
    // The stub plays the body of the advised method: it writes a row and then fails, so that row
    // must be undone.
    when(point.proceed()).thenAnswer(invocation -> {
      testJpaDao.save(new TestJpaEntity(null, "rolled back"));
      throw error;
    });

    Throwable throwable =
                        assertThrows(IllegalStateException.class,
                                     () -> proceedAtomically(point));

    // The aspect must rethrow the very exception of the method, not a wrapper.
    assertSame(error, throwable);
    // An unchanged count shows the saved row was rolled back with the method.
    assertEquals(entitiesCount, testJpaDao.count());
  }

  @Test
  public void repositoryWritesCommitWithTheAtomicMethod() throws Throwable {
    long entitiesCount = testJpaDao.count();
    ProceedingJoinPoint point = mock(ProceedingJoinPoint.class);
    // The stub returns the saved entity, so the method completes normally.
    when(point.proceed()).thenAnswer(invocation -> testJpaDao.save(new TestJpaEntity(null,
                                                                                     "committed")));

    proceedAtomically(point);

    // With a baseline of 5 rows, 6 after the call shows the write was committed.
    assertEquals(entitiesCount + 1, testJpaDao.count());
  }

  @Test
  public void kernelWritesAfterARepositoryWriteCommitWithTheAtomicMethod() throws Throwable {
    // The kernel DAO comes from the container rather than from Spring injection.
    SettingContextDAO settingContextDAO = getService(SettingContextDAO.class);
    long entitiesCount = testJpaDao.count();
    long contextsCount = countContexts(settingContextDAO);
    ProceedingJoinPoint point = mock(ProceedingJoinPoint.class);
    when(point.proceed()).thenAnswer(invocation -> {
      // The repository write joins the transaction of the current request
      // instead of committing itself.
      EntityManager entityManager = getService(EntityManagerService.class).getEntityManager();
      TestJpaEntity entity = testJpaDao.save(new TestJpaEntity(null,
                                                               "committed with a kernel write"));
      // After save the entity manager is still open and its transaction still active, so the
      // repository did not commit on its own.
      assertTrue(entityManager.isOpen());
      assertTrue(entityManager.getTransaction().isActive());
      ContextEntity context =
                            settingContextDAO.create(new ContextEntity().setType("atomic")
                                                                        .setName("committed"));
      return List.of(entity, context);
    });

    // proceedAtomically hands back whatever proceed() returned, here the list built by the stub.
    List<?> written = (List<?>) proceedAtomically(point);

    assertEquals(entitiesCount + 1, testJpaDao.count());
    assertEquals(contextsCount + 1, countContexts(settingContextDAO));
    TestJpaEntity entity = (TestJpaEntity) written.get(0);
    ContextEntity context = (ContextEntity) written.get(1);
    // Both committed rows are removed so later counts are not shifted; the kernel delete needs its
    // own request.
    testJpaDao.delete(entity);
    RequestLifeCycle.begin(getContainer());
    try {
      settingContextDAO.delete(context);
    } finally {
      RequestLifeCycle.end();
    }
  }

  @Test
  public void kernelWritesAfterARepositoryWriteRollBackWithTheAtomicMethod() throws Throwable {
    SettingContextDAO settingContextDAO = getService(SettingContextDAO.class);
    long entitiesCount = testJpaDao.count();
    long contextsCount = countContexts(settingContextDAO);
    IllegalStateException error = new IllegalStateException("Failure after the kernel write");
    ProceedingJoinPoint point = mock(ProceedingJoinPoint.class);
    when(point.proceed()).thenAnswer(invocation -> {
      testJpaDao.save(new TestJpaEntity(null, "rolled back with a kernel write"));
      // The kernel write follows the repository write and precedes the failure, so both must be
      // rolled back together.
      settingContextDAO.create(new ContextEntity().setType("atomic").setName("rolled back"));
      throw error;
    });

    Throwable throwable =
                        assertThrows(IllegalStateException.class,
                                     () -> proceedAtomically(point));

    assertSame(error, throwable);
    assertEquals(entitiesCount, testJpaDao.count());
    // Both counts equal their baselines only if the kernel write and the repository write shared
    // one transaction.
    assertEquals(contextsCount, countContexts(settingContextDAO));
  }

  @Test
  public void repositoryWritesOfATransactionCallbackCommitInATransactionOfTheirOwn() throws Throwable {
    long entitiesCount = testJpaDao.count();
    ProceedingJoinPoint point = mock(ProceedingJoinPoint.class);
    // The callback runs after the completion of the transaction of the method:
    // there is no active transaction to join, so its repository writes are
    // committed in a transaction of their own.
    when(point.proceed()).thenAnswer(invocation -> TransactionCallbacks.afterCompletion(getService(EntityManagerService.class),
                                                                                       () -> testJpaDao.save(new TestJpaEntity(null,
                                                                                                                               "saved by a callback"))));

    // TRUE means the callback was registered on the active transaction; the extra row shows it ran
    // once that transaction had completed.
    assertEquals(Boolean.TRUE, proceedAtomically(point));
    assertEquals(entitiesCount + 1, testJpaDao.count());
  }

  /**
   * Kernel DAO reads run inside a request; the finally block ends it even if count() throws.
   */
  private long countContexts(SettingContextDAO settingContextDAO) {
    RequestLifeCycle.begin(getContainer());
    try {
      return settingContextDAO.count();
    } finally {
      RequestLifeCycle.end();
    }
  }

  /**
   * Runs the aspect inside a request, as a real call would; ending it in finally keeps a failing
   * test from leaving a request open for the next one.
   */
  private Object proceedAtomically(ProceedingJoinPoint point) throws Throwable { // NOSONAR
    RequestLifeCycle.begin(getContainer());
    try {
      return new ContainerTransactionalAspect().proceedAtomically(point,
                                                                  getService(EntityManagerService.class));
    } finally {
      RequestLifeCycle.end();
    }
  }

}
