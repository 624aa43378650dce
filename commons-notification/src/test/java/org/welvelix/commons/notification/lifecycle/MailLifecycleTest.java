/*
 * Checks that sending an instant mail queues a body wrapped in a whole document written in the
 * recipient's display mode. Static service lookups through CommonsUtils are stubbed in setUp, so
 * the lifecycle gets mocked statistics, queue and branding services, with "mary" reading as dark.
 * The channel hands back a mocked template builder; each test stubs the message it builds, calls
 * send and captures what reaches the queue. The static mock is opened before each test and closed
 * after it.
 */
package org.welvelix.commons.notification.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.channel.AbstractChannel;
import org.welvelix.commons.api.notification.channel.template.AbstractTemplateBuilder;
import org.welvelix.commons.api.notification.model.MessageInfo;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.api.notification.service.QueueMessage;
import org.welvelix.commons.api.notification.stat.Statistics;
import org.welvelix.commons.notification.NotificationContextFactory;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.portal.branding.BrandingService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

/**
 * The palette contract on the send path of an instant mail: the body is wrapped in a document written in the
 * recipient's display mode before it is queued.
 */
public class MailLifecycleTest {

  /**
   * A body that only uses the palette role classes, never a colour of its own.
   */
  private static final String   BOUND  = "<table class=\"mail-bg\"><tr><td class=\"mail-surface mail-text\">bound</td></tr></table>";

  private MockedStatic<CommonsUtils> commonsUtils;

  private QueueMessage          queue;

  private MailLifecycle         lifecycle;

  private AbstractTemplateBuilder builder;

  private NotificationContext   ctx;

  @Before
  public void setUp() {
    // Opened per test and closed in tearDown, because Mockito refuses a second static mock of the
    // same class on one thread.
    commonsUtils = mockStatic(CommonsUtils.class);

    NotificationContextFactory factory = mock(NotificationContextFactory.class);
    Statistics statistics = mock(Statistics.class);
    when(factory.getStatistics()).thenReturn(statistics);
    queue = mock(QueueMessage.class);
    BrandingService branding = mock(BrandingService.class);
    // The recipient set on the notification below is "mary", so this stub makes the expected
    // document dark.
    when(branding.getDisplayMode("mary")).thenReturn("dark");

    commonsUtils.when(() -> CommonsUtils.getService(NotificationContextFactory.class)).thenReturn(factory);
    commonsUtils.when(() -> CommonsUtils.getService(QueueMessage.class)).thenReturn(queue);
    commonsUtils.when(() -> CommonsUtils.getService(BrandingService.class)).thenReturn(branding);

    lifecycle = new MailLifecycle();
    AbstractChannel channel = mock(AbstractChannel.class);
    builder = mock(AbstractTemplateBuilder.class);
    when(channel.getTemplateBuilder(any(PluginKey.class))).thenReturn(builder);
    // Every plugin key gets the same builder mock, so the tests control the built message through
    // it alone.
    lifecycle.setChannel(channel);

    NotificationInfo notification = new NotificationInfo().key("TestPlugin").to("mary");
    ctx = mock(NotificationContext.class);
    when(ctx.getNotificationInfo()).thenReturn(notification);
  }

  @After
  public void tearDown() {
    // Without this the static mock stays registered and the next setUp fails to open it again.
    commonsUtils.close();
  }

  /**
   * The sent mail is one whole document in the recipient's mode, with the footer moved into it.
   *
   * @throws Exception
   */
  @Test
  public void anInstantMailIsSentInTheDocumentOfItsRecipientsMode() throws Exception {
    when(builder.buildMessage(ctx)).thenReturn(new MessageInfo().to("mary@mail.example")
                                                                .body(BOUND)
                                                                .footer("<tr>footer</tr>"));

    lifecycle.send(ctx);

    ArgumentCaptor<MessageInfo> sent = ArgumentCaptor.forClass(MessageInfo.class);
    verify(queue).sendMessage(sent.capture());
    // The document is read from the notification built from the queued message, the form that is
    // actually mailed.
    String body = sent.getValue().makeEmailNotification().getBody();
    assertTrue(body, body.startsWith("<!DOCTYPE html>"));
    assertTrue(body, body.contains("content=\"dark\""));
    // The footer row must follow the body directly inside the document, not be appended after the
    // closing tags.
    assertTrue(body, body.contains(BOUND + "<tr>footer</tr>"));
    // A null footer shows it was moved into the body, so it cannot be added a second time later.
    assertNull("the footer is in the document", sent.getValue().getFooter());
  }

  /**
   * A body that is already a whole document, with or without a doctype, is not wrapped in a second one.
   *
   * @throws Exception
   */
  @Test
  public void aBodyAlreadyAWholeDocumentIsSentAsIs() throws Exception {
    for (String document : new String[] { "<!DOCTYPE html><html><body>" + BOUND + "</body></html>",
        "<html><body>" + BOUND + "</body></html>" }) {
      // A fresh queue for each pass, so verify sees exactly this pass's single send; the shared
      // one would hold two calls by the second pass.
      QueueMessage queueOfTheMail = mock(QueueMessage.class);
      commonsUtils.when(() -> CommonsUtils.getService(QueueMessage.class)).thenReturn(queueOfTheMail);
      when(builder.buildMessage(ctx)).thenReturn(new MessageInfo().to("mary@mail.example").body(document));

      lifecycle.send(ctx);

      ArgumentCaptor<MessageInfo> sent = ArgumentCaptor.forClass(MessageInfo.class);
      verify(queueOfTheMail).sendMessage(sent.capture());
      // Equality, not containment, proves that no second doctype or html wrapper was added.
      assertEquals(document, sent.getValue().makeEmailNotification().getBody());
    }
  }
}
