/*
 * Wraps a TaskDao.countBody call for around advice and returns its result.
 */
package org.welvelix.commons.persistence.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class TaskDao$AjcClosure7 extends AroundClosure
{
   public TaskDao$AjcClosure7(Object[] args)
   {
      super(args);
   }

   @Override
   public Object run(Object[] args)
   {
      // Only two state entries are read here: the DAO and the join point.
      return TaskDao.countBody((TaskDao)state[0], (JoinPoint)state[1]);
   }
}
