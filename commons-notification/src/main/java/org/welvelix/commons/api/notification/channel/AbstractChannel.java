package org.welvelix.commons.api.notification.channel;

import org.welvelix.commons.api.notification.channel.template.AbstractTemplateBuilder;
import org.welvelix.commons.api.notification.model.PluginKey;

/**
 * A channel that notifications are sent through, with the template builder of each plugin.
 */
public abstract class AbstractChannel {

  /**
   * Called on each send with the key of the notification being sent.
   */
  public abstract AbstractTemplateBuilder getTemplateBuilder(PluginKey key);
}
