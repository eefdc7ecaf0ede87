// Stand-in for the platform's JAX-RS multivalued map of strings; JAX-RS's own hash map does the work.
package org.welvelix.services.rest.impl;

import javax.ws.rs.core.MultivaluedHashMap;

public class MultivaluedMapImpl extends MultivaluedHashMap<String, String> {

  private static final long serialVersionUID = 1L;
}
