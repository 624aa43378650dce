/*
 * Wraps a TaskDao.deleteBody call for around advice, keeping the constructor's array as the
 * closure state.
 */
package org.welvelix.commons.persistence.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class TaskDao$AjcClosure5 extends AroundClosure
{
   public TaskDao$AjcClosure5(Object[] args)
   {
      super(args);
   }

   @Override
   public Object run(Object[] args)
   {
      // Mismatched state entries fail here with ClassCastException, and a too-short array fails
      // with ArrayIndexOutOfBoundsException.
      TaskDao.deleteBody((TaskDao)state[0], (Task)state[1], (JoinPoint)state[2]);
      return null;
   }
}
