package io.melbetro.common;

import jakarta.persistence.EntityManager;
import jakarta.transaction.Synchronization;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.hibernate.Transaction;
import org.welvelix.commons.persistence.impl.EntityManagerService;

/**
 * Runs callbacks once the transaction of the current entity manager completes.
 */
public final class TransactionCallbacks {

  private static final Logger LOG = Logger.getLogger(TransactionCallbacks.class.getName());

  private TransactionCallbacks() {
  }

  /**
   * Registers the callback to run after the completion, commit or rollback, of the active
   * transaction. An error of the callback is logged.
   *
   * @return false, and the callback is not run, when there is no active transaction that accepts
   *         callbacks
   */
  public static boolean afterCompletion(EntityManagerService entityManagerService, Runnable callback) {
    EntityManager entityManager = entityManagerService == null ? null : entityManagerService.getEntityManager();
    // Synchronizations are registered on Hibernate's Transaction. No service, no entity manager, a
    // transaction of another type or an inactive one gives false.
    if (entityManager == null || !(entityManager.getTransaction() instanceof Transaction transaction)
        || !transaction.isActive()) {
      return false;
    }
    transaction.registerSynchronization(new Synchronization() {
      private boolean running;

      @Override
      public void beforeCompletion() {
        // the callback runs after the completion only
      }

      @Override
      public void afterCompletion(int status) {
        // the completions of the callback's own writes on the same entity manager don't run it again
        if (running) {
          return;
        }
        // The flag is reset in the finally block, so a callback that throws does not block the
        // runs of later completions.
        running = true;
        try {
          callback.run();
        } catch (RuntimeException e) {
          LOG.log(Level.WARNING, "A callback of the transaction failed", e);
        } finally {
          running = false;
        }
      }
    });
    return true;
  }
}
