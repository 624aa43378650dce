package org.welvelix.services.mail;

/**
 * Stand-in for the mail service's message, which can't be had here: a mail as it is sent.
 */
public class Message {

  private String to;

  private String subject;

  private String body;

  public String getTo() {
    return to;
  }

  public void setTo(String to) {
    this.to = to;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }
}
