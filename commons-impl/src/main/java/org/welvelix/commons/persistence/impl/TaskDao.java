/*
 * Gives tasks create, update, delete and count that run in a transaction: each public method packs
 * itself, its arguments and a join point into a closure and hands it to the transactional aspect's
 * around advice, which uses the request's entity manager or opens one for the call. The static
 * body methods do the JPA work through EntityManagerHolder, so they rely on that advice having set
 * an entity manager first. find stays the inherited one.
 */
package org.welvelix.commons.persistence.impl;

import jakarta.persistence.EntityManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.welvelix.commons.api.persistence.ExoTransactional;

/**
 * The DAO of the tasks. Its transactional methods are woven as {@link TaskService#create(Task)}
 * is: each runs the matching body method in the transactional aspect's around advice.
 */
public class TaskDao extends GenericDAOJPAImpl<Task, Long>
{
   /**
    * Set once by the static initialiser, before any instance exists, and shared by every call.
    */
   private static JoinPoint.StaticPart createJoinPoint;

   private static JoinPoint.StaticPart updateJoinPoint;

   private static JoinPoint.StaticPart deleteJoinPoint;

   private static JoinPoint.StaticPart countJoinPoint;

   @Override
   @ExoTransactional
   public Task create(Task task)
   {
      JoinPoint joinPoint = Factory.makeJP(createJoinPoint, this, this, task);
      AroundClosure closure = new TaskDao$AjcClosure1(new Object[] {this, task, joinPoint});
      // Failures come out of the advice as thrown: runtime exceptions and errors unchanged,
      // checked ones wrapped in UndeclaredThrowableException.
      ExoTransactionalAspect.aspectOf().around(closure.linkClosureAndJoinPoint(69648));
      // The persisted instance is the task itself.
      return task;
   }

   @Override
   @ExoTransactional
   public Task update(Task task)
   {
      JoinPoint joinPoint = Factory.makeJP(updateJoinPoint, this, this, task);
      AroundClosure closure = new TaskDao$AjcClosure3(new Object[] {this, task, joinPoint});
      ExoTransactionalAspect.aspectOf().around(closure.linkClosureAndJoinPoint(69648));
      return task;
   }

   @Override
   @ExoTransactional
   public void delete(Task task)
   {
      JoinPoint joinPoint = Factory.makeJP(deleteJoinPoint, this, this, task);
      AroundClosure closure = new TaskDao$AjcClosure5(new Object[] {this, task, joinPoint});
      ExoTransactionalAspect.aspectOf().around(closure.linkClosureAndJoinPoint(69648));
   }

   @Override
   @ExoTransactional
   public Long count()
   {
      JoinPoint joinPoint = Factory.makeJP(countJoinPoint, this, this);
      AroundClosure closure = new TaskDao$AjcClosure7(new Object[] {this, joinPoint});
      return (Long)ExoTransactionalAspect.aspectOf().around(closure.linkClosureAndJoinPoint(69648));
   }

   static void createBody(TaskDao dao, Task task, JoinPoint joinPoint)
   {
      // persist makes this same instance managed, so its generated id shows on the task that
      // create returns.
      EntityManagerHolder.get().persist(task);
   }

   static void updateBody(TaskDao dao, Task task, JoinPoint joinPoint)
   {
      EntityManagerHolder.get().merge(task);
   }

   static void deleteBody(TaskDao dao, Task task, JoinPoint joinPoint)
   {
      EntityManager entityManager = EntityManagerHolder.get();
      // remove accepts only managed instances, so a detached task is merged first and the managed
      // copy is removed.
      entityManager.remove(entityManager.contains(task) ? task : entityManager.merge(task));
   }

   static Long countBody(TaskDao dao, JoinPoint joinPoint)
   {
      // COUNT yields a Long, which matches the query's result type; Task is the entity's default
      // name.
      return EntityManagerHolder.get().createQuery("SELECT COUNT(t) FROM Task t", Long.class).getSingleResult();
   }

   private static void initJoinPointStatics()
   {
      Factory factory = new Factory("TaskDao.java", TaskDao.class);
      String type = "org.welvelix.commons.persistence.impl.TaskDao";
      String task = "org.welvelix.commons.persistence.impl.Task";
      // Each static part describes a method execution: modifiers, where 1 is public, then name,
      // declaring type, parameter types and names, exceptions and return type.
      createJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "create", type, task, "task", "", task), 25);
      updateJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "update", type, task, "task", "", task), 34);
      deleteJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "delete", type, task, "task", "", "void"), 43);
      countJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "count", type, "", "", "", "java.lang.Long"), 52);
   }

   static
   {
      initJoinPointStatics();
   }
}
