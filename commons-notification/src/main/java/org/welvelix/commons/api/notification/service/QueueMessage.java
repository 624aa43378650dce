package org.welvelix.commons.api.notification.service;

import org.welvelix.commons.api.notification.model.MessageInfo;

/**
 * The queue that the mails of the notifications are sent through.
 */
public interface QueueMessage {

  /**
   * Takes the built message; the implementation decides when it is sent.
   */
  void sendMessage(MessageInfo message);
}
