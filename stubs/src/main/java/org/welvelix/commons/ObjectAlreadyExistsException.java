package org.welvelix.commons;

/**
 * Stand-in for the kernel's exception of the same name: an object is already there under the
 * given key.
 */
public class ObjectAlreadyExistsException extends Exception {

  public ObjectAlreadyExistsException(String message) {
    super(message);
  }
}
