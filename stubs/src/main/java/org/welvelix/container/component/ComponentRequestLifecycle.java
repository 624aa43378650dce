package org.welvelix.container.component;

import org.welvelix.container.ExoContainer;

/**
 * Stand-in for the kernel's request participant: a component that {@link RequestLifeCycle} tells
 * when a request of its container starts and ends.
 */
public interface ComponentRequestLifecycle {

  void startRequest(ExoContainer container);

  void endRequest(ExoContainer container);
}
