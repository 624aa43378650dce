package org.welvelix.commons.utils;

import org.welvelix.container.ExoContainerContext;

public final class CommonsUtils {

  private CommonsUtils() {
  }

  /**
   * @return the component of the type in the current container
   */
  public static <T> T getService(Class<T> type) {
    // Resolved against the container that is current at call time; nothing is cached here.
    return ExoContainerContext.getCurrentContainer().getComponentInstanceOfType(type);
  }
}
