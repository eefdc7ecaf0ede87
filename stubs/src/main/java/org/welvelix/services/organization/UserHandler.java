// Stand-in for the platform's user directory: users kept in memory by user name.
package org.welvelix.services.organization;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.commons.utils.ListAccess;

public class UserHandler {

  private final Map<String, User> users = new ConcurrentHashMap<>();

  /**
   * @param broadcast unused here: no directory listener is registered
   */
  public void createUser(User user, boolean broadcast) {
    users.put(user.getUserName(), user);
  }

  public User findUserByName(String userName) {
    return userName == null ? null : users.get(userName);
  }

  /**
   * Lists the users of that status whose user name and e-mail equal the query's, ignoring case; a
   * blank criterion matches every user.
   */
  public ListAccess<User> findUsersByQuery(Query query, UserStatus status) throws Exception {
    User[] found = users.values()
                        .stream()
                        .filter(user -> status.matches(user.isEnabled()))
                        .filter(user -> matches(query.getUserName(), user.getUserName()))
                        .filter(user -> matches(query.getEmail(), user.getEmail()))
                        .toArray(User[]::new);
    return new UserList(List.of(found));
  }

  /**
   * @param broadcast unused here: no directory listener is registered
   * @return the user, or null when the directory has none of that name
   */
  public User setEnabled(String userName, boolean enabled, boolean broadcast) {
    User user = findUserByName(userName);
    if (user != null) {
      user.setEnabled(enabled);
    }
    return user;
  }

  private static boolean matches(String criterion, String value) {
    return criterion == null || criterion.isBlank() || criterion.equalsIgnoreCase(value);
  }

  private record UserList(List<User> found) implements ListAccess<User> {

    @Override
    public int getSize() {
      return found.size();
    }

    @Override
    public User[] load(int index, int length) {
      return found.subList(index, Math.min(index + length, found.size())).toArray(User[]::new);
    }
  }
}
