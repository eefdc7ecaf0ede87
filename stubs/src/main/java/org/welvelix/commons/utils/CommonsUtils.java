// Stand-in for the platform's common helpers: services of the current container and the server's public address.
package org.welvelix.commons.utils;

import org.welvelix.container.ExoContainerContext;

public class CommonsUtils {

  /** The system property that holds the server's public address (scheme, host and port). */
  public static final String DOMAIN_PROPERTY = "platform.domain.url";

  public static <T> T getService(Class<T> type) {
    return ExoContainerContext.getService(type);
  }

  /**
   * @return the address that absolute links start with, from {@link #DOMAIN_PROPERTY}; this machine when unset
   */
  public static String getCurrentDomain() {
    return System.getProperty(DOMAIN_PROPERTY, "http://localhost:8080");
  }
}
