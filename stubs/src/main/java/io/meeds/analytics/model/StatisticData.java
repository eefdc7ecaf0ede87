// Stand-in for the platform's analytics record: one operation made by a user in a module.
package io.meeds.analytics.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class StatisticData {

  private String              module;

  private String              subModule;

  private String              operation;

  private long                userId;

  private long                spaceId;

  private Map<String, String> parameters = new HashMap<>();

  public void addParameter(String name, Object value) {
    parameters.put(name, String.valueOf(value));
  }
}
