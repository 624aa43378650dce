package org.welvelix.commons.api.notification.model;

/**
 * The id of the plugin that a notification comes from.
 */
public class PluginKey {

  private final String id;

  /**
   * Has no equals or hashCode, so two keys with the same id are distinct objects.
   */
  public PluginKey(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
