package org.welvelix.commons.api.settings.data;

/**
 * The kinds of context a setting belongs to.
 */
public enum Context
{
   GLOBAL, USER;

   /**
    * The constant's name is stored as the context type, so renaming a constant loses the settings
    * stored under it.
    */
   public String getName()
   {
      return name();
   }
}
