package org.welvelix.container.xml;

/**
 * Stand-in for the kernel's portal container info: the name of the container.
 */
public class PortalContainerInfo {

  private final String containerName;

  public PortalContainerInfo(String containerName) {
    this.containerName = containerName;
  }

  public String getContainerName() {
    return containerName;
  }
}
