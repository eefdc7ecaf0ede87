// Stand-in for the platform's base of notification plugins: each plugin makes the notifications of one kind.
package org.welvelix.commons.api.notification.plugin;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;

public abstract class BaseNotificationPlugin {

  /**
   * @return the id of the kind of notification this plugin makes
   */
  public abstract String getId();

  /**
   * @return the notification made of the context's values, with its recipients; null when there is nothing to tell
   */
  public abstract NotificationInfo makeNotification(NotificationContext ctx);

  public PluginKey getKey() {
    return PluginKey.key(getId());
  }
}
