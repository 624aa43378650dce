package org.welvelix.commons.persistence.impl;

import jakarta.persistence.EntityManager;

import org.welvelix.container.ExoContainerContext;

/**
 * Gives the entity manager of the current request of the current container.
 */
public final class EntityManagerHolder
{
   private EntityManagerHolder()
   {
   }

   /**
    * Needs an EntityManagerService in the current container. Gives null unless a request or a
    * transactional call has set a manager for this thread.
    */
   public static EntityManager get()
   {
      return ExoContainerContext.getCurrentContainer().getComponentInstanceOfType(EntityManagerService.class).getEntityManager();
   }
}
