// Stand-in for the platform's profile property settings: kept in memory, with the properties each user hides.
package org.welvelix.social.core.profileproperty;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;

public class ProfilePropertyService {

  private final AtomicLong                        lastId   = new AtomicLong();

  private final Map<Long, ProfilePropertySetting> settings = new ConcurrentHashMap<>();

  /** Ids of the settings each identity hides, by identity id. */
  private final Map<Long, Set<Long>>              hidden   = new ConcurrentHashMap<>();

  public ProfilePropertySetting getProfileSettingByName(String propertyName) {
    return settings.values().stream().filter(setting -> setting.getPropertyName().equals(propertyName)).findFirst().orElse(null);
  }

  public ProfilePropertySetting getProfileSettingById(long id) {
    return settings.get(id);
  }

  /**
   * @return the setting, with the id it is stored under
   */
  public ProfilePropertySetting createPropertySetting(ProfilePropertySetting setting) {
    setting.setId(lastId.incrementAndGet());
    settings.put(setting.getId(), setting);
    return setting;
  }

  public void updatePropertySetting(ProfilePropertySetting setting) {
    settings.replace(setting.getId(), setting);
  }

  public void deleteProfilePropertySetting(long id) {
    settings.remove(id);
    hidden.values().forEach(settingIds -> settingIds.remove(id));
  }

  public void hidePropertySetting(long identityId, long settingId) {
    hidden.computeIfAbsent(identityId, key -> ConcurrentHashMap.newKeySet()).add(settingId);
  }

  public void showPropertySetting(long identityId, long settingId) {
    Set<Long> settingIds = hidden.get(identityId);
    if (settingIds != null) {
      settingIds.remove(settingId);
    }
  }

  /**
   * @return the ids of the settings whose property the identity hides from others
   */
  public List<Long> getHiddenProfilePropertyIds(long identityId) {
    return List.copyOf(hidden.getOrDefault(identityId, Set.of()));
  }
}
