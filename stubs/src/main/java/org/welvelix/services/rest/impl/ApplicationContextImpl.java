// Stand-in for the platform's REST request context: holds the context of the request served on this thread.
package org.welvelix.services.rest.impl;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.welvelix.services.rest.ApplicationContext;

public class ApplicationContextImpl implements ApplicationContext {

  private static final ThreadLocal<ApplicationContext> CURRENT    = new ThreadLocal<>();

  private final URI                                    baseUri;

  private final Map<String, String>                    properties = new HashMap<>();

  public ApplicationContextImpl(URI baseUri) {
    this.baseUri = baseUri;
  }

  public static ApplicationContext getCurrent() {
    return CURRENT.get();
  }

  /**
   * @param context the context of the request now served on this thread, or null once it is served
   */
  public static void setCurrent(ApplicationContext context) {
    if (context == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(context);
    }
  }

  @Override
  public Map<String, String> getProperties() {
    return properties;
  }

  @Override
  public URI getBaseUri() {
    return baseUri;
  }
}
