package org.welvelix.commons.persistence.impl;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.cfg.AvailableSettings;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.component.ComponentRequestLifecycle;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;

/**
 * Holds the entity manager factory of the persistence unit {@code commons} and the entity manager of the current
 * request. The init param {@code entities} lists the entity classes, comma separated; every other
 * init param is a setting of the provider (connection, schema).
 */
public class EntityManagerService implements ComponentRequestLifecycle
{
   /**
    * Holds one entity manager per thread: each request thread, and each aspect call outside a
    * request, gets its own.
    */
   private final ThreadLocal<EntityManager> entityManager = new ThreadLocal<>();

   private final EntityManagerFactory entityManagerFactory;

   public EntityManagerService(InitParams params) throws ClassNotFoundException
   {
      Map<String, Object> settings = new HashMap<>();
      List<Class<?>> entities = new ArrayList<>();
      for (ValueParam param : params.getValueParams())
      {
         if (param.getName().equals("entities"))
         {
            // Splits on commas with any spaces around them, e.g. "a.Task , a.Tag" gives a.Task and
            // a.Tag. A class that cannot be found aborts construction.
            for (String entity : param.getValue().split("\\s*,\\s*"))
            {
               // Loaded and initialized through the context class loader, so the entity classes
               // need not be visible to this class's own loader.
               entities.add(Class.forName(entity, true, Thread.currentThread().getContextClassLoader()));
            }
         }
         else
         {
            settings.put(param.getName(), param.getValue());
         }
      }
      // Set after the loop, so it overrides any init param of the same name.
      settings.put(AvailableSettings.LOADED_CLASSES, entities);
      entityManagerFactory = Persistence.createEntityManagerFactory("commons", settings);
   }

   public EntityManagerFactory getEntityManagerFactory()
   {
      return entityManagerFactory;
   }

   /**
    * @return the entity manager of the current request, null outside a request
    */
   public EntityManager getEntityManager()
   {
      return entityManager.get();
   }

   /**
    * Creates an entity manager and makes it the one of the current thread until it is closed.
    */
   public EntityManager createEntityManager()
   {
      // Replaces any manager already set for the thread without closing it. The aspect only calls
      // this when none is set.
      entityManager.set(entityManagerFactory.createEntityManager());
      return entityManager.get();
   }

   public void closeEntityManager()
   {
      EntityManager current = entityManager.get();
      // Cleared before closing, so the thread holds no manager even when close throws. Calling
      // this when no manager is set does nothing.
      entityManager.remove();
      if (current != null && current.isOpen())
      {
         current.close();
      }
   }

   @Override
   public void startRequest(ExoContainer container)
   {
      createEntityManager();
   }

   @Override
   public void endRequest(ExoContainer container)
   {
      closeEntityManager();
   }
}
