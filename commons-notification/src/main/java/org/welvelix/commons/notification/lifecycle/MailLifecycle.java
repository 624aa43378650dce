package org.welvelix.commons.notification.lifecycle;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.channel.AbstractChannel;
import org.welvelix.commons.api.notification.model.MessageInfo;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.service.QueueMessage;
import org.welvelix.commons.notification.NotificationContextFactory;
import org.welvelix.commons.notification.mail.MailPalette;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.portal.branding.BrandingService;

/**
 * The send path of an instant mail: the message that the plugin's template builder makes is
 * wrapped in the document of its recipient's display mode, then queued.
 */
public class MailLifecycle {

  /**
   * Must be set before send, which uses it without a null check.
   */
  private AbstractChannel channel;

  public void setChannel(AbstractChannel channel) {
    this.channel = channel;
  }

  public void send(NotificationContext ctx) {
    NotificationInfo notification = ctx.getNotificationInfo();
    MessageInfo message = channel.getTemplateBuilder(notification.getKey()).buildMessage(ctx);
    // Wrapped before it is queued; the same message object is sent next.
    MailPalette.wrapMessage(CommonsUtils.getService(BrandingService.class), message, notification.getTo());
    CommonsUtils.getService(QueueMessage.class).sendMessage(message);
    // Counted only after sendMessage returns, so a send that throws is not counted.
    CommonsUtils.getService(NotificationContextFactory.class).getStatistics().increaseSentMailCount();
  }
}
