// Stand-in for the platform's organization service: gives the in-memory user directory.
package org.welvelix.services.organization;

public class OrganizationService {

  private final UserHandler userHandler = new UserHandler();

  public UserHandler getUserHandler() {
    return userHandler;
  }
}
