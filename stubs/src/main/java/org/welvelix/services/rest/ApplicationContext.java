// Stand-in for the platform's REST request context: the base address and properties of the current request.
package org.welvelix.services.rest;

import java.net.URI;
import java.util.Map;

/**
 * The context of the REST request being served.
 */
public interface ApplicationContext {

  /**
   * @return the properties of the request
   */
  Map<String, String> getProperties();

  /**
   * @return the address under which the REST resources are served, such as http://host/portal/rest
   */
  URI getBaseUri();
}
