package io.melbetro.common;

import jakarta.persistence.EntityManager;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.commons.persistence.impl.ExoTransactionalAspect;
import org.welvelix.container.ExoContainerContext;

/**
 * The Spring twin of {@link ExoTransactionalAspect}: an {@code @ExoTransactional} method of a Spring
 * bean runs atomically in the kernel's transaction, which the Spring repositories join.
 */
@Aspect
public class ContainerTransactionalAspect {

  @Around("execution(@org.welvelix.commons.api.persistence.ExoTransactional * *(..))")
  public Object around(ProceedingJoinPoint point) throws Throwable {
    // The entity manager service is looked up in the thread's current kernel container on every
    // call, so an advised method needs a container set on its thread.
    return proceedAtomically(point, ExoContainerContext.getCurrentContainer().getComponentInstanceOfType(EntityManagerService.class));
  }

  /**
   * Runs the method in the kernel's transaction as {@link ExoTransactionalAspect} does, with the
   * entity manager of that transaction bound for Spring; a method that throws rolls it back.
   */
  public Object proceedAtomically(ProceedingJoinPoint point, EntityManagerService entityManagerService) throws Throwable {
    Object factory = entityManagerService.getEntityManagerFactory();
    // ExoTransactionalAspect's advice is handed this closure instead of a join point of its own.
    // Its run is what the kernel aspect proceeds into, inside the kernel's transaction.
    AroundClosure closure = new AroundClosure(new Object[] { Factory.makeJP(null, this, this) }) {
      @Override
      public Object run(Object[] args) throws Throwable {
        EntityManager entityManager = entityManagerService.getEntityManager();
        // A nested atomic call finds the factory already bound. It keeps the outer holder and
        // leaves the unbinding to the outer call.
        boolean bound = !TransactionSynchronizationManager.hasResource(factory);
        if (bound) {
          // The holder is bound under the factory itself, the key Spring's JPA support looks up.
          // The repositories then use the kernel's entity manager instead of opening their own.
          TransactionSynchronizationManager.bindResource(factory, new KernelTransactionHolder(entityManager));
        }
        try {
          return point.proceed();
        } catch (Throwable e) {
          // The transaction is only marked here. Ending it is left to ExoTransactionalAspect, and
          // the original throwable is rethrown as is.
          entityManager.getTransaction().setRollbackOnly();
          throw e;
        } finally {
          // Unbound before the completion, so that the callbacks after it write in their own
          // transactions.
          if (bound) {
            TransactionSynchronizationManager.unbindResource(factory);
          }
        }
      }
    };
    return ExoTransactionalAspect.aspectOf().proceed(closure.linkClosureAndJoinPoint(69648), entityManagerService);
  }

  /**
   * The entity manager of the kernel's transaction, whose transaction Spring sees as active as long
   * as the kernel's is. It is synchronized with that transaction already, so that Spring's joining
   * transactions leave the entity manager, and the kernel's entities in it, as they are.
   */
  private static class KernelTransactionHolder extends EntityManagerHolder {

    KernelTransactionHolder(EntityManager entityManager) {
      super(entityManager);
      setSynchronizedWithTransaction(true);
    }

    @Override
    protected boolean isTransactionActive() {
      // Read from the kernel's own transaction, so Spring joins it for as long as that transaction
      // runs.
      return getEntityManager().getTransaction().isActive();
    }
  }
}
