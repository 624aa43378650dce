package org.welvelix.settings.jpa.dao;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.settings.jpa.entity.SettingsEntity;

public class SettingsDAO extends GenericDAOJPAImpl<SettingsEntity, Long>
{
   /**
    * @return the setting of the name in the contexts of the type, null when there is none
    */
   public SettingsEntity getSetting(String contextType, String name)
   {
      // Filters through the setting's context by its type. The context's name plays no part.
      return transactional(entityManager -> entityManager.createQuery(
         "SELECT s FROM SettingsEntity s WHERE s.context.type = :type AND s.name = :name", SettingsEntity.class)
         .setParameter("type", contextType)
         .setParameter("name", name)
         .getResultStream()
         .findFirst()
         .orElse(null));
   }
}
