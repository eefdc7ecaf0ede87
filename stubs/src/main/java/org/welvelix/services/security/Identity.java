// Stand-in for the platform's security identity: the signed-in user and the groups they belong to.
package org.welvelix.services.security;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Identity {

  private final String      userId;

  private final Set<String> groups = new HashSet<>();

  public Identity(String userId) {
    this.userId = userId;
  }

  public Identity(String userId, Collection<String> groups) {
    this(userId);
    this.groups.addAll(groups);
  }

  public String getUserId() {
    return userId;
  }

  public Set<String> getGroups() {
    return groups;
  }

  public boolean isMemberOf(String groupId) {
    return groups.contains(groupId);
  }
}
