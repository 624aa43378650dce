package org.welvelix.commons.persistence.impl;

import java.lang.reflect.ParameterizedType;
import java.util.function.Function;

import jakarta.persistence.EntityManager;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

/**
 * The base of the JPA DAOs: each call runs through {@link ExoTransactionalAspect}, in the entity
 * manager of the current request, or in one opened and closed for the call outside a request.
 */
public class GenericDAOJPAImpl<E, ID>
{
   /**
    * Reads the first type argument of the direct superclass, e.g. Task for TaskDao. This fails for
    * an instance of this class itself or of a subclass without type arguments.
    */
   @SuppressWarnings("unchecked")
   private final Class<E> entityClass = (Class<E>)((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];

   public E create(E entity)
   {
      return transactional(entityManager -> {
         entityManager.persist(entity);
         return entity;
      });
   }

   public E find(ID id)
   {
      return transactional(entityManager -> entityManager.find(entityClass, id));
   }

   public E update(E entity)
   {
      return transactional(entityManager -> entityManager.merge(entity));
   }

   public void delete(E entity)
   {
      transactional(entityManager -> {
         // remove rejects a detached entity, so an entity not managed here is merged first.
         entityManager.remove(entityManager.contains(entity) ? entity : entityManager.merge(entity));
         return null;
      });
   }

   public Long count()
   {
      // Uses the entity name, not the class name, e.g. SettingsContextEntity for ContextEntity.
      return transactional(entityManager -> entityManager.createQuery("SELECT COUNT(e) FROM "
         + entityManager.getMetamodel().entity(entityClass).getName() + " e", Long.class).getSingleResult());
   }

   /**
    * Runs the work in the entity manager of the call, through the transactional aspect.
    */
   @SuppressWarnings("unchecked")
   protected <R> R transactional(Function<EntityManager, R> work)
   {
      AroundClosure closure = new AroundClosure(new Object[] {Factory.makeJP(null, this, this)})
      {
         @Override
         public Object run(Object[] args)
         {
            // The manager is looked up only when the advice runs, after the aspect has created one
            // for calls made outside a request.
            return work.apply(EntityManagerHolder.get());
         }
      };
      return (R)ExoTransactionalAspect.aspectOf().around(closure.linkClosureAndJoinPoint(69648));
   }
}
