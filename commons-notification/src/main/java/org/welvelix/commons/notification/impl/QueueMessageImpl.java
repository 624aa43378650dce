/*
 * Passes each message to the mail service as a mail whose body is the message body followed by its
 * footer, if any; once MailPalette.wrapMessage has wrapped the body, the footer is already inside
 * it and null.
 */
package org.welvelix.commons.notification.impl;

import org.welvelix.commons.api.notification.model.MessageInfo;
import org.welvelix.commons.api.notification.service.QueueMessage;
import org.welvelix.services.mail.MailService;

/**
 * Hands each mail to the mail server.
 */
public class QueueMessageImpl implements QueueMessage {

  private final MailService mailService;

  public QueueMessageImpl(MailService mailService) {
    this.mailService = mailService;
  }

  @Override
  public void sendMessage(MessageInfo message) {
    mailService.sendMessage(message.makeEmailNotification());
  }
}
