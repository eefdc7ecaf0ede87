// Stand-in for the platform's portal container: the registry of ExoContainer, one instance per process.
package org.welvelix.container;

public class PortalContainer extends ExoContainer {

  private static final PortalContainer INSTANCE = new PortalContainer();

  public static PortalContainer getInstance() {
    return INSTANCE;
  }
}
