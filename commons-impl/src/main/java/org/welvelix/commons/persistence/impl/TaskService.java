/*
 * Handles Task objects. create goes through ExoTransactionalAspect's around method, while find and
 * delete call the TaskDao directly. create builds a per-call join point from a static part that is
 * set at class load. It packs the service, the task and that join point into a closure, and
 * createBody does the dao.create call when that closure runs.
 */
package org.welvelix.commons.persistence.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.welvelix.commons.api.persistence.ExoTransactional;

public class TaskService
{
   TaskDao      dao;
   /**
    * Set once by the static initializer, before any instance can call create.
    */
   private static JoinPoint.StaticPart createJoinPoint;

   public TaskService()
   {
      dao = new TaskDao();
   }

   @ExoTransactional
   public Task create(Task task)
   {
      JoinPoint joinPoint = Factory.makeJP(createJoinPoint, this, this, task);
      // The actual creation runs inside the transactional aspect's around advice
      AroundClosure closure = new TaskService$AjcClosure1(new Object[] {
         this, task, joinPoint
      });
      // The cast accepts a Task or null; any other result from the aspect throws
      // ClassCastException.
      return (Task)ExoTransactionalAspect.aspectOf().around(closure.linkClosureAndJoinPoint(69648));
   }

   /**
    * Not wrapped by the aspect here: the DAO runs finds and deletes in its own transaction handling.
    */
   public Task find(long id)
   {
      return dao.find(id);
   }

   public void delete(Task task)
   {
      dao.delete(task);
   }

   /**
    * The joinPoint parameter is unused here; it is passed along only because it sits in the
    * closure state.
    */
   static Task createBody(TaskService service, Task task, JoinPoint joinPoint)
   {
      return service.dao.create(task);
   }

   private static void initJoinPointStatics()
   {
      Factory factory = new Factory("TaskService.java", TaskService.class);
      createJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "create", "org.welvelix.commons.persistence.impl.TaskService", "org.welvelix.commons.persistence.impl.Task", "task", "", "org.welvelix.commons.persistence.impl.Task"), 10);
   }

   static
   {
      initJoinPointStatics();
   }
}
