// Stand-in for the platform's registry of notification plugins, by key.
package org.welvelix.commons.api.notification.service.setting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.api.notification.plugin.BaseNotificationPlugin;

public class PluginContainer {

  private final Map<PluginKey, BaseNotificationPlugin> plugins = new ConcurrentHashMap<>();

  public void addPlugin(BaseNotificationPlugin plugin) {
    plugins.put(plugin.getKey(), plugin);
  }

  /**
   * @return the plugin of that key, or null when none was added
   */
  public BaseNotificationPlugin getPlugin(PluginKey key) {
    return plugins.get(key);
  }
}
