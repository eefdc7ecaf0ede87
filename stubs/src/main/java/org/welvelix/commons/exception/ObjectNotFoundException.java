// Stand-in for the platform's checked exception for an object that does not exist.
package org.welvelix.commons.exception;

public class ObjectNotFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  public ObjectNotFoundException(String message) {
    super(message);
  }
}
