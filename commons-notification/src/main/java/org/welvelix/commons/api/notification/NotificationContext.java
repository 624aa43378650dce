/*
 * Carries the notification to the template builder and the mail send path; the setter returns the
 * context so it can be built in one expression.
 */
package org.welvelix.commons.api.notification;

import org.welvelix.commons.api.notification.model.NotificationInfo;

/**
 * What a notification is sent with: the notification itself.
 */
public class NotificationContext {

  private NotificationInfo notificationInfo;

  public NotificationInfo getNotificationInfo() {
    return notificationInfo;
  }

  public NotificationContext setNotificationInfo(NotificationInfo notificationInfo) {
    this.notificationInfo = notificationInfo;
    return this;
  }
}
