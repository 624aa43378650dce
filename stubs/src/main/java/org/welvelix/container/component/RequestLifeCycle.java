package org.welvelix.container.component;

import java.util.ArrayDeque;
import java.util.Deque;

import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;

/**
 * Stand-in for the kernel's request life cycle: begins and ends the request of the components of a
 * container that take part. A nested begin on the same container joins the request already begun.
 */
public final class RequestLifeCycle {

  private static final ThreadLocal<Deque<ExoContainer>> CONTAINERS = ThreadLocal.withInitial(ArrayDeque::new);

  private RequestLifeCycle() {
  }

  public static void begin(ExoContainer container) {
    ExoContainerContext.setCurrentContainer(container);
    if (!CONTAINERS.get().contains(container)) {
      container.getComponentInstancesOfType(ComponentRequestLifecycle.class).forEach(c -> c.startRequest(container));
    }
    CONTAINERS.get().push(container);
  }

  public static void end() {
    ExoContainer container = CONTAINERS.get().pop();
    if (!CONTAINERS.get().contains(container)) {
      container.getComponentInstancesOfType(ComponentRequestLifecycle.class).forEach(c -> c.endRequest(container));
    }
  }
}
