package org.welvelix.component.test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import junit.framework.TestCase;

import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;

/**
 * Stand-in for the kernel test kit: a JUnit 3 test whose container is built from the files that
 * its {@link ConfiguredBy} names, once for all the tests with the same files, and made current
 * before each test.
 */
public abstract class AbstractKernelTest extends TestCase {

  private static final Map<List<String>, ExoContainer> CONTAINERS = new ConcurrentHashMap<>();

  @Override
  public void runBare() throws Throwable {
    beforeRunBare();
    super.runBare();
  }

  protected void beforeRunBare() {
    ExoContainerContext.setCurrentContainer(getContainer());
  }

  protected ExoContainer getContainer() {
    ConfiguredBy configuredBy = getClass().getAnnotation(ConfiguredBy.class);
    List<String> paths = configuredBy == null ? List.of()
                                              : Arrays.stream(configuredBy.value()).map(ConfigurationUnit::path).toList();
    return CONTAINERS.computeIfAbsent(paths, p -> new ExoContainer(p.toArray(String[]::new)));
  }
}
