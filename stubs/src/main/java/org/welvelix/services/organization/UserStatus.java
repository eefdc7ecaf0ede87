// Stand-in for the platform's user status filter of directory queries.
package org.welvelix.services.organization;

public enum UserStatus {
  ENABLED, DISABLED, ANY;

  public boolean matches(boolean enabled) {
    return this == ANY || enabled == (this == ENABLED);
  }
}
