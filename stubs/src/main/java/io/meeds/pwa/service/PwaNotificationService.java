// Stand-in for the platform's push service of the installed web app: makes a delivered notification's push message through the plugin of its kind.
package io.meeds.pwa.service;

import io.meeds.pwa.model.PwaNotificationMessage;
import io.meeds.pwa.plugin.PwaNotificationPlugin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.plugin.NotificationPluginUtils;

public class PwaNotificationService {

  private final Map<String, PwaNotificationPlugin> plugins = new ConcurrentHashMap<>();

  public void addPlugin(PwaNotificationPlugin plugin) {
    plugins.put(plugin.getId(), plugin);
  }

  /**
   * @return the push message of a notification delivered to its recipient, in their language; null when no plugin
   *         makes messages of its kind
   */
  public PwaNotificationMessage process(NotificationInfo notification) {
    PwaNotificationPlugin plugin = plugins.get(notification.getKey().getId());
    if (plugin == null) {
      return null;
    }
    Locale locale = NotificationPluginUtils.toLocale(NotificationPluginUtils.getLanguage(notification.getTo()));
    return plugin.process(notification, () -> locale);
  }
}
