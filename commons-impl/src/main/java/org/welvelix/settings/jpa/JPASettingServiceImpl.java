/*
 * Stores setting values per context: a value is looked up by context type and key and updated when
 * found, else saved under a context entity whose type and name are both the context's name,
 * created on first use.
 */
package org.welvelix.settings.jpa;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.settings.jpa.dao.SettingContextDAO;
import org.welvelix.settings.jpa.dao.SettingsDAO;
import org.welvelix.settings.jpa.entity.ContextEntity;
import org.welvelix.settings.jpa.entity.SettingsEntity;

/**
 * Keeps the settings in the settings JPA layer: each in the context entity named after its
 * {@link Context}.
 */
public class JPASettingServiceImpl implements SettingService
{
   private final SettingContextDAO settingContextDAO;

   private final SettingsDAO settingsDAO;

   public JPASettingServiceImpl(SettingContextDAO settingContextDAO, SettingsDAO settingsDAO)
   {
      this.settingContextDAO = settingContextDAO;
      this.settingsDAO = settingsDAO;
   }

   @Override
   public String get(Context context, String key)
   {
      // A missing setting and one stored with a null value both give null.
      SettingsEntity setting = settingsDAO.getSetting(context.getName(), key);
      return setting == null ? null : setting.getValue();
   }

   @Override
   public void set(Context context, String key, String value)
   {
      SettingsEntity setting = settingsDAO.getSetting(context.getName(), key);
      if (setting != null)
      {
         // Outside a request the found entity comes from an entity manager already closed, so
         // update merges it back.
         settingsDAO.update(setting.setValue(value));
         return;
      }
      // Example: the first set(GLOBAL, "theme", "dark") finds no setting and no context, so it
      // creates context GLOBAL/GLOBAL and then the setting; later calls only update.
      ContextEntity contextEntity = settingContextDAO.getContextByTypeAndName(context.getName(), context.getName());
      if (contextEntity == null)
      {
         contextEntity = settingContextDAO.create(new ContextEntity().setType(context.getName()).setName(context.getName()));
      }
      settingsDAO.create(new SettingsEntity().setContext(contextEntity).setName(key).setValue(value));
   }
}
