package org.welvelix.component.test;

/**
 * Stand-in for the kernel test kit's container scopes; the stand-in container has one scope.
 */
public enum ContainerScope {
  ROOT, PORTAL
}
