package org.welvelix.container.xml;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the kernel's init params: the value parameters of one component, by name.
 */
public class InitParams {

  private final Map<String, ValueParam> parameters = new LinkedHashMap<>();

  public void addParameter(ValueParam parameter) {
    parameters.put(parameter.getName(), parameter);
  }

  public ValueParam getValueParam(String name) {
    return parameters.get(name);
  }

  public Collection<ValueParam> getValueParams() {
    return parameters.values();
  }
}
