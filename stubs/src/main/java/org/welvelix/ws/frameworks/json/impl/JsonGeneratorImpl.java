// Stand-in for the platform's bean-to-JSON writer: Jackson reads the bean through its getters.
package org.welvelix.ws.frameworks.json.impl;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;

public class JsonGeneratorImpl {

  private static final JsonMapper MAPPER = JsonMapper.builder().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS).build();

  /**
   * @return the JSON tree of the bean, whose toString is its JSON text
   */
  public JsonNode createJsonObject(Object bean) {
    return MAPPER.valueToTree(bean);
  }
}
