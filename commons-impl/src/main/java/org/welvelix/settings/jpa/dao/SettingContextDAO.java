/*
 * Looks up a settings context by type and name, through the same transactional path as the
 * inherited DAO calls.
 */
package org.welvelix.settings.jpa.dao;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.settings.jpa.entity.ContextEntity;

public class SettingContextDAO extends GenericDAOJPAImpl<ContextEntity, Long>
{
   /**
    * @return the context of the type and name, null when there is none
    */
   public ContextEntity getContextByTypeAndName(String type, String name)
   {
      // No ordering is given, so with several matches the first row read wins; no match gives
      // null.
      return transactional(entityManager -> entityManager.createQuery(
         "SELECT c FROM SettingsContextEntity c WHERE c.type = :type AND c.name = :name", ContextEntity.class)
         .setParameter("type", type)
         .setParameter("name", name)
         .getResultStream()
         .findFirst()
         .orElse(null));
   }
}
