// Stand-in for the platform's init parameters of a component: the value parameters it is configured with, by name.
package org.welvelix.container.xml;

import java.util.LinkedHashMap;
import java.util.Map;

public class InitParams {

  private final Map<String, ValueParam> valueParams = new LinkedHashMap<>();

  public void addParam(ValueParam param) {
    valueParams.put(param.getName(), param);
  }

  /**
   * @return the value parameter of that name, or null when none was added
   */
  public ValueParam getValueParam(String name) {
    return valueParams.get(name);
  }
}
