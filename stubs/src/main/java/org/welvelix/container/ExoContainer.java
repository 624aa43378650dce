/*
 * Keeps component declarations under their key, or under their type name when there is no key.
 * They are read in order into a LinkedHashMap, so a redeclared key keeps its first position while
 * taking the later element. Instances are created on first lookup and cached under the same key. A
 * lookup first answers with the container itself, its PortalContainerInfo or its
 * ConfigurationManager, then with the first key whose name equals the type or whose class is
 * assignable to it, and otherwise gives null.
 */
package org.welvelix.container;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.welvelix.container.configuration.ConfigurationManager;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PortalContainerInfo;
import org.welvelix.container.xml.ValueParam;

/**
 * Stand-in for the kernel container, which can't be had here. It reads every
 * {@code conf/configuration.xml} on the class path, then the given configuration files, each a
 * {@code <configuration>} of {@code <component>}s with a {@code <type>}, an optional {@code <key>}
 * and {@code <init-params>} of {@code <value-param>}s; a later declaration of a key replaces an
 * earlier one. A component is created on first lookup, through its longest constructor whose
 * parameters it can give: other components, its {@link InitParams}, the
 * {@link PortalContainerInfo} and the {@link ConfigurationManager}.
 */
public class ExoContainer {

  private final PortalContainerInfo containerInfo = new PortalContainerInfo("portal");

  private final ConfigurationManager configurationManager = new ConfigurationManager();

  private final Map<String, Element> declarations = new LinkedHashMap<>();

  private final Map<String, Object> instances = new LinkedHashMap<>();

  public ExoContainer(String... configurationPaths) {
    try {
      for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("conf/configuration.xml"))) {
        read(url);
      }
      for (String path : configurationPaths) {
        read(configurationManager.getURL(path));
      }
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read the container configuration", e);
    }
  }

  public synchronized <T> T getComponentInstanceOfType(Class<T> type) {
    if (type.isInstance(this) || type.isInstance(containerInfo) || type.isInstance(configurationManager)) {
      return type.cast(type.isInstance(this) ? this : type.isInstance(containerInfo) ? containerInfo : configurationManager);
    }
    for (String key : declarations.keySet()) {
      if (key.equals(type.getName()) || type.isAssignableFrom(typeOf(key))) {
        return type.cast(instanceOf(key));
      }
    }
    return null;
  }

  public synchronized <T> List<T> getComponentInstancesOfType(Class<T> type) {
    List<T> components = new ArrayList<>();
    for (String key : declarations.keySet()) {
      if (type.isAssignableFrom(typeOf(key))) {
        components.add(type.cast(instanceOf(key)));
      }
    }
    return components;
  }

  private void read(URL url) throws Exception {
    try (InputStream input = url.openStream()) {
      NodeList components = DocumentBuilderFactory.newInstance()
                                                  .newDocumentBuilder()
                                                  .parse(input)
                                                  .getDocumentElement()
                                                  .getElementsByTagName("component");
      for (int i = 0; i < components.getLength(); i++) {
        Element component = (Element) components.item(i);
        String key = text(component, "key");
        declarations.put(key != null ? key : text(component, "type"), component);
      }
    }
  }

  private Class<?> typeOf(String key) {
    try {
      return Class.forName(text(declarations.get(key), "type"), true, Thread.currentThread().getContextClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("Unknown component type of " + key, e);
    }
  }

  private Object instanceOf(String key) {
    Object instance = instances.get(key);
    if (instance == null) {
      instance = create(typeOf(key), params(declarations.get(key)));
      instances.put(key, instance);
    }
    return instance;
  }

  private Object create(Class<?> type, InitParams params) {
    Constructor<?>[] constructors = type.getConstructors();
    Arrays.sort(constructors, Comparator.comparingInt((Constructor<?> c) -> -c.getParameterCount()));
    for (Constructor<?> constructor : constructors) {
      Object[] arguments = new Object[constructor.getParameterCount()];
      for (int i = 0; arguments != null && i < arguments.length; i++) {
        Class<?> parameter = constructor.getParameterTypes()[i];
        arguments[i] = parameter == InitParams.class ? params : getComponentInstanceOfType(parameter);
        if (arguments[i] == null && parameter != InitParams.class) {
          arguments = null;
        }
      }
      if (arguments != null) {
        try {
          return constructor.newInstance(arguments);
        } catch (InvocationTargetException e) {
          throw new IllegalStateException("Cannot create " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
      }
    }
    throw new IllegalStateException("No constructor of " + type.getName() + " can be satisfied");
  }

  private static InitParams params(Element component) {
    InitParams params = new InitParams();
    NodeList values = component.getElementsByTagName("value-param");
    for (int i = 0; i < values.getLength(); i++) {
      ValueParam param = new ValueParam();
      param.setName(text((Element) values.item(i), "name"));
      param.setValue(text((Element) values.item(i), "value"));
      params.addParameter(param);
    }
    return params;
  }

  private static String text(Element element, String tag) {
    NodeList nodes = element.getElementsByTagName(tag);
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
  }
}
