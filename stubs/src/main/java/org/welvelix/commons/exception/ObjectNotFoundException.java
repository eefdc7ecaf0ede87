// Stand-in for the platform's exception telling that an object asked for does not exist.
package org.welvelix.commons.exception;

public class ObjectNotFoundException extends Exception {

  private static final long serialVersionUID = -2914472391054325361L;

  public ObjectNotFoundException(String message) {
    super(message);
  }
}
