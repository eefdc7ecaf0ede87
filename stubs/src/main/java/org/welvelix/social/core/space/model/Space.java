// Stand-in for the platform's space: a group of members, some of them managers.
package org.welvelix.social.core.space.model;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Space {

  private String            id;

  private String            prettyName;

  private String            displayName;

  private final Set<String> members  = ConcurrentHashMap.newKeySet();

  private final Set<String> managers = ConcurrentHashMap.newKeySet();

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getPrettyName() {
    return prettyName;
  }

  public void setPrettyName(String prettyName) {
    this.prettyName = prettyName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  /**
   * A live set that callers change in place; the platform's space returns an array of ids instead.
   */
  public Set<String> getMembers() {
    return members;
  }

  public Set<String> getManagers() {
    return managers;
  }
}
