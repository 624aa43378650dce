/*
 * Wraps a TaskDao.createBody call for around advice. The array given to the constructor becomes
 * the closure's state.
 */
package org.welvelix.commons.persistence.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class TaskDao$AjcClosure1 extends AroundClosure
{
   public TaskDao$AjcClosure1(Object[] args)
   {
      super(args);
   }

   @Override
   public Object run(Object[] args)
   {
      // run ignores its own argument and reads the stored state: the DAO, then the task, then the
      // join point.
      TaskDao.createBody((TaskDao)state[0], (Task)state[1], (JoinPoint)state[2]);
      return null;
   }
}
