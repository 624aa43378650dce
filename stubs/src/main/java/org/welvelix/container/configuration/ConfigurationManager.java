package org.welvelix.container.configuration;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Stand-in for the kernel's configuration manager: finds a configured path on the class path
 * ({@code jar:/} and {@code classpath:/} prefixes allowed), else in the file system.
 */
public class ConfigurationManager {

  public URL getURL(String path) throws MalformedURLException {
    URL resource = Thread.currentThread().getContextClassLoader().getResource(path.replaceFirst("^(jar|classpath):/", ""));
    return resource != null ? resource : new File(path).toURI().toURL();
  }
}
