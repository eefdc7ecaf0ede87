// Stand-in for the platform's plugin that turns a notification of one kind into a push message of the installed web app.
package io.meeds.pwa.plugin;

import io.meeds.pwa.model.PwaNotificationMessage;

import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.services.resources.LocaleConfig;

/**
 * Makes the push message of the notifications of one plugin.
 */
public interface PwaNotificationPlugin {

  /**
   * @return the id of the notification plugin whose notifications this plugin makes messages of
   */
  String getId();

  PwaNotificationMessage process(NotificationInfo notification, LocaleConfig localeConfig);
}
