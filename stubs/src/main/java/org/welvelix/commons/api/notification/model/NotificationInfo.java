// Stand-in for the platform's notification: its kind, its recipients (or the one it was delivered to) and its string parameters.
package org.welvelix.commons.api.notification.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NotificationInfo {

  private PluginKey           key;

  /** The user this copy was delivered to. */
  private String              to;

  private List<String>        sendToUserIds  = new ArrayList<>();

  private Map<String, String> ownerParameter = new HashMap<>();

  public static NotificationInfo instance() {
    return new NotificationInfo();
  }

  public NotificationInfo key(PluginKey key) {
    this.key = key;
    return this;
  }

  public NotificationInfo with(String name, String value) {
    ownerParameter.put(name, value);
    return this;
  }

  /**
   * @return the parameter of that name, or null when it is not set
   */
  public String getValueOwnerParameter(String name) {
    return ownerParameter.get(name);
  }

  @Override
  public NotificationInfo clone() {
    NotificationInfo copy = new NotificationInfo();
    copy.key = key;
    copy.to = to;
    copy.sendToUserIds = new ArrayList<>(sendToUserIds);
    copy.ownerParameter = new HashMap<>(ownerParameter);
    return copy;
  }
}
