// Stand-in for the platform's space service: spaces kept in memory by pretty name, with their members and managers.
package org.welvelix.social.core.space.spi;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.welvelix.social.core.space.model.Space;

public class SpaceService {

  private final Map<String, Space> spaces = new ConcurrentHashMap<>();

  private final AtomicLong         lastId = new AtomicLong();

  /**
   * Stores the space, numbering it when it has no id yet.
   */
  public Space createSpace(Space space) {
    if (space.getId() == null) {
      space.setId(String.valueOf(lastId.incrementAndGet()));
    }
    spaces.put(space.getPrettyName(), space);
    return space;
  }

  public Space getSpaceByPrettyName(String prettyName) {
    return prettyName == null ? null : spaces.get(prettyName);
  }

  public Space getSpaceById(String id) {
    return spaces.values().stream().filter(space -> space.getId().equals(id)).findFirst().orElse(null);
  }

  /**
   * @return the spaces the user is a member or a manager of
   */
  public List<Space> getMemberSpaces(String userId) {
    return spaces.values().stream().filter(space -> isMember(space, userId)).toList();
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
