package org.welvelix.container.xml;

/**
 * Stand-in for the kernel's value parameter: a named string of a component's configuration.
 */
public class ValueParam {

  private String name;

  private String value;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
