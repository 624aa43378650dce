package org.welvelix.commons.persistence.impl;

import java.lang.reflect.UndeclaredThrowableException;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;
import jakarta.persistence.RollbackException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.welvelix.container.ExoContainerContext;

/**
 * Runs the methods marked {@link org.welvelix.commons.api.persistence.ExoTransactional} in a
 * transaction of the current entity manager.
 */
@Aspect
public class ExoTransactionalAspect
{
   /**
    * The single instance that aspectOf hands to every woven call.
    */
   private static final ExoTransactionalAspect INSTANCE = new ExoTransactionalAspect();

   public static ExoTransactionalAspect aspectOf()
   {
      return INSTANCE;
   }

   /**
    * The advice that the woven methods call, with the entity manager service of the current
    * container.
    */
   @Around("execution(@org.welvelix.commons.api.persistence.ExoTransactional * *(..))")
   public Object around(ProceedingJoinPoint point)
   {
      try
      {
         return proceed(point, ExoContainerContext.getCurrentContainer().getComponentInstanceOfType(EntityManagerService.class));
      }
      catch (RuntimeException | Error e)
      {
         // Unchecked failures pass through unchanged. Checked ones are wrapped, since around
         // declares no exceptions.
         throw e;
      }
      catch (Throwable e)
      {
         throw new UndeclaredThrowableException(e);
      }
   }

   /**
    * Runs the method in the active transaction, else in one it begins and ends: rolled back when
    * marked rollback-only, committed otherwise, also when the method throws. The entity manager it
    * has to create for the call is closed after it.
    */
   public Object proceed(ProceedingJoinPoint point, EntityManagerService entityManagerService) throws Throwable
   {
      // Only a manager created here is closed here; the request's own manager outlives the call.
      boolean created = entityManagerService.getEntityManager() == null;
      EntityManager entityManager = created ? entityManagerService.createEntityManager() : entityManagerService.getEntityManager();
      try
      {
         EntityTransaction transaction = entityManager.getTransaction();
         // Joins the outer transaction and leaves ending it to the call that began it, e.g. the
         // dao's create inside TaskService.create.
         if (transaction.isActive())
         {
            return point.proceed();
         }
         transaction.begin();
         Object result;
         try
         {
            result = point.proceed();
         }
         catch (Throwable error)
         {
            // If ending the transaction throws, that failure replaces the method's error.
            end(transaction);
            throw error;
         }
         if (!end(transaction))
         {
            // The result is dropped, so the caller never gets back work that was rolled back.
            throw new RollbackException("The transaction was marked rollback-only and has been rolled back");
         }
         return result;
      }
      finally
      {
         if (created)
         {
            entityManagerService.closeEntityManager();
         }
      }
   }

   /**
    * @return false when the transaction was rolled back
    */
   private static boolean end(EntityTransaction transaction)
   {
      // The method may already have ended the transaction itself. In that case nothing is done
      // here and true is returned.
      if (transaction.isActive() && transaction.getRollbackOnly())
      {
         transaction.rollback();
         return false;
      }
      if (transaction.isActive())
      {
         transaction.commit();
      }
      return true;
   }
}
