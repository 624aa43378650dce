/*
 * Wraps TaskService.createBody for around advice and returns the Task it produces.
 */
package org.welvelix.commons.persistence.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class TaskService$AjcClosure1 extends AroundClosure
{
   public TaskService$AjcClosure1(Object[] args)
   {
      super(args);
   }

   @Override
   public Object run(Object[] args)
   {
      // The state order must match TaskService.create's array: the service, then the task, then
      // the join point.
      return TaskService.createBody((TaskService)state[0], (Task)state[1], (JoinPoint)state[2]);
   }
}
