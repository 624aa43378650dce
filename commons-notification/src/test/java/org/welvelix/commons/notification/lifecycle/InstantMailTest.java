/*
 * Sends one notification through a MailLifecycle whose channel always builds the same message, and
 * checks the result from standard output. The test swaps System.out for an in-memory stream,
 * sends, and restores the stream. It then expects the printed mail line and a light color-scheme,
 * and a sent-mail count of 1 from the NotificationContextFactory of the current container.
 */
package org.welvelix.commons.notification.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.channel.AbstractChannel;
import org.welvelix.commons.api.notification.channel.template.AbstractTemplateBuilder;
import org.welvelix.commons.api.notification.model.MessageInfo;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.notification.NotificationContextFactory;
import org.welvelix.commons.utils.CommonsUtils;

/**
 * An instant mail sent through the services of the container reaches the mail server.
 */
public class InstantMailTest {

  @Test
  public void anInstantMailReachesTheMailServer() {
    MailLifecycle lifecycle = new MailLifecycle();
    lifecycle.setChannel(new AbstractChannel() {
      @Override
      public AbstractTemplateBuilder getTemplateBuilder(PluginKey key) {
        return new AbstractTemplateBuilder() {
          @Override
          public MessageInfo buildMessage(NotificationContext ctx) {
            // The cell carries the mail-text role class, the class that MailDocumentShell's dark
            // query recolours in auto mode.
            return new MessageInfo().to("john@mail.example").subject("Hello").body("<td class=\"mail-text\">hi</td>");
          }
        };
      }
    });
    // The real stream is kept so that the finally block can restore it, even when send throws.
    PrintStream out = System.out;
    ByteArrayOutputStream mails = new ByteArrayOutputStream();
    System.setOut(new PrintStream(mails, true));
    try {
      lifecycle.send(new NotificationContext().setNotificationInfo(new NotificationInfo().key("Test").to("john")));
    } finally {
      System.setOut(out);
    }

    assertTrue(mails.toString(), mails.toString().contains("== mail to john@mail.example: Hello"));
    // john reads in the default mode of the configuration, light
    assertTrue(mails.toString(), mails.toString().contains("content=\"light\""));
    // The factory is the one that CommonsUtils takes from the current container.
    assertEquals(1, CommonsUtils.getService(NotificationContextFactory.class).getStatistics().getSentMailCount());
  }
}
