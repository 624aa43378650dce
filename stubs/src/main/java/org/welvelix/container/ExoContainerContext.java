package org.welvelix.container;

/**
 * Stand-in for the kernel's container context: the container of the current thread, else the top
 * container, built on first use from every {@code conf/configuration.xml} on the class path.
 */
public final class ExoContainerContext {

  private static final ThreadLocal<ExoContainer> CURRENT = new ThreadLocal<>();

  private static ExoContainer topContainer;

  private ExoContainerContext() {
  }

  public static ExoContainer getCurrentContainer() {
    ExoContainer container = CURRENT.get();
    return container != null ? container : getTopContainer();
  }

  public static void setCurrentContainer(ExoContainer container) {
    CURRENT.set(container);
  }

  private static synchronized ExoContainer getTopContainer() {
    if (topContainer == null) {
      topContainer = new ExoContainer();
    }
    return topContainer;
  }
}
