package org.welvelix.services.mail;

/**
 * Stand-in for the mail server, which can't be had here: it shows each mail it receives, its
 * recipient, subject and body, on the standard output.
 */
public class MailService {

  public void sendMessage(Message message) {
    System.out.println("== mail to " + message.getTo() + ": " + message.getSubject());
    System.out.println(message.getBody());
  }
}
