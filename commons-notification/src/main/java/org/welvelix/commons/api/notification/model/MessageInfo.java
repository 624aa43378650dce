package org.welvelix.commons.api.notification.model;

import org.welvelix.services.mail.Message;

/**
 * The mail of a notification: its recipient address, subject, body and a footer given apart.
 */
public class MessageInfo {

  /**
   * The recipient's mail address, copied into the Message as it is.
   */
  private String to;

  private String subject;

  private String body;

  private String footer;

  public MessageInfo to(String to) {
    this.to = to;
    return this;
  }

  public MessageInfo subject(String subject) {
    this.subject = subject;
    return this;
  }

  public MessageInfo body(String body) {
    this.body = body;
    return this;
  }

  public String getBody() {
    return body;
  }

  public MessageInfo footer(String footer) {
    this.footer = footer;
    return this;
  }

  public String getFooter() {
    return footer;
  }

  /**
   * @return the mail as it is sent: the body followed by the footer
   */
  public Message makeEmailNotification() {
    Message message = new Message();
    message.setTo(to);
    message.setSubject(subject);
    // No separator is added: body "Hi" and footer " -- Team" give "Hi -- Team". Without a footer
    // the body is sent alone.
    message.setBody(footer == null ? body : body + footer);
    return message;
  }
}
