/*
 * Wraps a TaskDao.updateBody call for around advice, keeping the constructor's array as the
 * closure state.
 */
package org.welvelix.commons.persistence.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class TaskDao$AjcClosure3 extends AroundClosure
{
   public TaskDao$AjcClosure3(Object[] args)
   {
      super(args);
   }

   @Override
   public Object run(Object[] args)
   {
      // The casts require state to hold a TaskDao, a Task and a JoinPoint in that order; run
      // always returns null.
      TaskDao.updateBody((TaskDao)state[0], (Task)state[1], (JoinPoint)state[2]);
      return null;
   }
}
