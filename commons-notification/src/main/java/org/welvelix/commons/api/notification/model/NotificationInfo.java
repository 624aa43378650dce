package org.welvelix.commons.api.notification.model;

/**
 * A notification: the key of its plugin and the user it is sent to.
 */
public class NotificationInfo {

  private PluginKey key;

  private String    to;

  /**
   * Wraps the id in a new PluginKey on every call.
   */
  public NotificationInfo key(String id) {
    this.key = new PluginKey(id);
    return this;
  }

  public PluginKey getKey() {
    return key;
  }

  public NotificationInfo to(String to) {
    this.to = to;
    return this;
  }

  public String getTo() {
    return to;
  }
}
