// Stand-in for the platform's holder of the current container; the portal container is current unless another is set.
package org.welvelix.container;

public class ExoContainerContext {

  private static volatile ExoContainer currentContainer;

  private ExoContainerContext() {
  }

  public static ExoContainer getCurrentContainerIfPresent() {
    return currentContainer == null ? PortalContainer.getInstance() : currentContainer;
  }

  public static ExoContainer getCurrentContainer() {
    return getCurrentContainerIfPresent();
  }

  public static void setCurrentContainer(ExoContainer container) {
    currentContainer = container;
  }

  public static <T> T getService(Class<T> type) {
    return getCurrentContainerIfPresent().getComponentInstanceOfType(type);
  }
}
