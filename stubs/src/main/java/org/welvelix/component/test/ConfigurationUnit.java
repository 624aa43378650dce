package org.welvelix.component.test;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the kernel test kit's configuration unit: one configuration file of a test's
 * container.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigurationUnit {

  ContainerScope scope();

  String path();
}
