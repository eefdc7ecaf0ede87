// Stand-in for the platform's space service: spaces kept in memory by pretty name, with their members and managers.
package org.welvelix.social.core.space.spi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.social.core.space.model.Space;

public class SpaceService {

  private final Map<String, Space> spaces = new ConcurrentHashMap<>();

  public Space createSpace(Space space) {
    spaces.put(space.getPrettyName(), space);
    return space;
  }

  public Space getSpaceByPrettyName(String prettyName) {
    return prettyName == null ? null : spaces.get(prettyName);
  }

  public boolean isMember(Space space, String userId) {
    return space.getMembers().contains(userId) || isManager(space, userId);
  }

  public boolean isManager(Space space, String userId) {
    return space.getManagers().contains(userId);
  }

  public void addMember(Space space, String userId) {
    space.getMembers().add(userId);
  }

  public void setManager(Space space, String userId, boolean isManager) {
    if (isManager) {
      space.getManagers().add(userId);
    } else {
      space.getManagers().remove(userId);
    }
  }
}
