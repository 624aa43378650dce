package org.welvelix.example;

import java.util.LinkedHashMap;
import java.util.Map;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.channel.AbstractChannel;
import org.welvelix.commons.api.notification.channel.template.AbstractTemplateBuilder;
import org.welvelix.commons.api.notification.model.MessageInfo;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.notification.lifecycle.MailLifecycle;
import org.welvelix.commons.notification.mail.MailPalette;
import org.welvelix.commons.persistence.impl.Task;
import org.welvelix.commons.persistence.impl.TaskService;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.portal.branding.BrandingService;

/**
 * Calls the services as a caller would, once the host's part, starting the kernel container from
 * the project's configuration, is done: creates a task, finds it and deletes it, then sends an
 * instant mail to each address given as argument. The display mode of each recipient, the part of
 * the address before the {@code @}, comes from the branding configuration.
 */
public class ServicesExample {

  public static void main(String[] args) {
    ExoContainer container = ExoContainerContext.getCurrentContainer();

    // Fetched outside the request; every call on the service is made between begin() and end().
    TaskService taskService = container.getComponentInstanceOfType(TaskService.class);
    RequestLifeCycle.begin(container);
    try {
      Task task = new Task();
      task.setName("Review the search settings");
      // create returns the stored task, and its id is what find and the later check use.
      Long id = taskService.create(task).getId();
      Task found = taskService.find(id);
      System.out.println("== task found: #" + found.getId() + " " + found.getName());
      taskService.delete(found);
      // Prints true once find returns null for the deleted id.
      System.out.println("== task deleted: " + (taskService.find(id) == null));
    } finally {
      RequestLifeCycle.end();
    }

    // Keyed by the part before '@'. Insertion order keeps mails in argument order; a repeated
    // local part keeps its first position but takes the last address.
    Map<String, String> addresses = new LinkedHashMap<>();
    for (String address : args) {
      // Every argument needs an '@'; otherwise indexOf returns -1 and substring throws before any
      // mail is sent.
      addresses.put(address.substring(0, address.indexOf('@')), address);
    }
    MailLifecycle mailLifecycle = new MailLifecycle();
    // Every plugin key gets a builder over the same address map.
    mailLifecycle.setChannel(new AbstractChannel() {
      @Override
      public AbstractTemplateBuilder getTemplateBuilder(PluginKey key) {
        return new TaskMailBuilder(addresses);
      }
    });
    for (String user : addresses.keySet()) {
      // Addressed to the local part; the builder maps it back to the full address.
      mailLifecycle.send(new NotificationContext().setNotificationInfo(new NotificationInfo().key("TaskDone").to(user)));
    }
  }

  /**
   * Builds a mail in its recipient's palette that paints palette roles, so that it is sent in its
   * recipient's mode.
   */
  static class TaskMailBuilder extends AbstractTemplateBuilder {

    private final Map<String, String> addresses;

    TaskMailBuilder(Map<String, String> addresses) {
      this.addresses = addresses;
    }

    @Override
    public MessageInfo buildMessage(NotificationContext ctx) {
      String user = ctx.getNotificationInfo().getTo();
      Map<String, String> palette = MailPalette.forRecipient(CommonsUtils.getService(BrandingService.class), user);
      // addresses.get(user) turns the local part back into the full address; a recipient missing
      // from the map would get null here.
      return new MessageInfo().to(addresses.get(user))
                              .subject("A task was done")
                              .body("<table class=\"mail-bg\" bgcolor=\"" + palette.get("background") + "\"><tr>"
                                  + "<td class=\"mail-surface mail-text\" style=\"background-color:" + palette.get("surface")
                                  + ";color:" + palette.get("text") + "\">Hello " + user + ", the task was reviewed.</td></tr></table>");
    }
  }
}
