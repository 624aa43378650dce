/*
 * Turns the notification context into the mail message; MailLifecycle picks the builder by plugin
 * key, then wraps and queues what it returns.
 */
package org.welvelix.commons.api.notification.channel.template;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.MessageInfo;

/**
 * Builds the message of a notification.
 */
public abstract class AbstractTemplateBuilder {

  public abstract MessageInfo buildMessage(NotificationContext ctx);
}
