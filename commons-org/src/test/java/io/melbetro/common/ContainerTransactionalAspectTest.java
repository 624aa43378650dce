/*
 * Checks that a method marked ExoTransactional on a Spring-proxied bean, called inside a kernel
 * request, makes kernel service writes and Spring Data repository writes act as one unit. The
 * first test renames a kernel task after a repository save and expects the rename to persist. The
 * second test throws after both writes and expects neither to remain. The third test expects an
 * afterCompletion callback registered inside the atomic call to run exactly once and to commit its
 * own kernel DAO write. Each body runs through inRequest, so every call and every later check has
 * its own kernel request.
 */
package io.melbetro.common;

import io.melbetro.spring.module.dao.TestJpaDao;
import io.melbetro.spring.module.entity.TestJpaEntity;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.welvelix.commons.api.persistence.ExoTransactional;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.commons.persistence.impl.Task;
import org.welvelix.commons.persistence.impl.TaskService;
import org.welvelix.jpa.CommonsDAOJPAImplTest;
import org.welvelix.settings.jpa.dao.SettingContextDAO;
import org.welvelix.settings.jpa.entity.ContextEntity;

import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The aspect as Spring applies it to an atomic method of a bean, in a request of the kernel.
 */
@SpringJUnitConfig({ CommonsDAOJPAImplTest.class, ContainerTransactionalAspect.class, ContainerTransactionalAspectTest.AtomicBean.class })
public class ContainerTransactionalAspectTest extends CommonsDAOJPAImplTest {

  // Injected as the Spring proxy; calling run through this field rather than on a plain instance
  // is what lets the aspect intercept it.
  @Autowired
  private AtomicBean atomicBean;

  @Autowired
  private TestJpaDao testJpaDao;

  @Test
  public void kernelEntitiesStayManagedAcrossARepositoryWrite() {
    TaskService taskService = getService(TaskService.class);
    // The create, the repository save and the rename all run inside one atomic call. The rename is
    // made after the save, so it only reaches the database if the task is still managed once the
    // repository has written.
    Task task = inRequest(() -> atomicBean.run(() -> {
      Task created = taskService.create(new Task());
      testJpaDao.save(new TestJpaEntity(null, "saved between two kernel writes"));
      created.setName("renamed");
      return created;
    }));

    // A fresh request reads the task back, so the assertion sees what was stored rather than the
    // object changed in the lambda.
    assertEquals("renamed", inRequest(() -> taskService.find(task.getId())).getName());
  }

  @Test
  public void aThrowRollsBackTheKernelAndTheRepositoryWrites() {
    TaskService taskService = getService(TaskService.class);
    // The count is taken before the atomic call so that the check at the end shows that the
    // rolled-back save added no row.
    long entitiesCount = testJpaDao.count();
    Task task = new Task();
    IllegalStateException error = new IllegalStateException("Failure after both writes");

    // assertSame proves that the exception thrown in the body comes out unchanged, not wrapped by
    // the aspect or by inRequest.
    assertSame(error, assertThrows(IllegalStateException.class, () -> inRequest(() -> atomicBean.run(() -> {
      taskService.create(task);
      testJpaDao.save(new TestJpaEntity(null, "rolled back with a kernel write"));
      throw error;
    }))));

    // The task keeps the id that create gave it, but after the rollback no row exists for that id,
    // so find returns null.
    assertNull(inRequest(() -> taskService.find(task.getId())));
    assertEquals(entitiesCount, testJpaDao.count());
  }

  @Test
  public void aCallbackWritingThroughAKernelDaoRunsOnce() {
    SettingContextDAO settingContextDAO = getService(SettingContextDAO.class);
    long contextsCount = inRequest(settingContextDAO::count);
    AtomicInteger runs = new AtomicInteger();

    // The callback is registered with the kernel's EntityManagerService from inside the atomic
    // call; the counter and the count after it show it ran once and that its create was kept.
    inRequest(() -> atomicBean.run(() -> TransactionCallbacks.afterCompletion(getService(EntityManagerService.class), () -> {
      runs.incrementAndGet();
      settingContextDAO.create(new ContextEntity().setType("callback").setName("once"));
    })));

    assertEquals(1, runs.get());
    assertEquals(contextsCount + 1, (long) inRequest(settingContextDAO::count));
  }

  // The request is ended in finally so that it is closed even when the call throws, as in the
  // rollback test.
  private <T> T inRequest(Supplier<T> call) {
    begin();
    try {
      return call.get();
    } finally {
      end();
    }
  }

  /**
   * A Spring bean whose atomic method Spring advises with {@link ContainerTransactionalAspect}.
   */
  @EnableAspectJAutoProxy
  static class AtomicBean {

    /**
     * The annotation is what the aspect matches; the method itself only returns what the supplier
     * gives.
     */
    @ExoTransactional
    public <T> T run(Supplier<T> body) {
      return body.get();
    }
  }
}
