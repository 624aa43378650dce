package org.welvelix.commons.api.settings;

import org.welvelix.commons.api.settings.data.Context;

/**
 * Keeps the values of named settings, per context.
 */
public interface SettingService
{
   /**
    * @return the value of the setting in the context, null when it has none
    */
   String get(Context context, String key);

   /**
    * Creates the setting or replaces its value. A null value then reads back as null.
    */
   void set(Context context, String key, String value);
}
