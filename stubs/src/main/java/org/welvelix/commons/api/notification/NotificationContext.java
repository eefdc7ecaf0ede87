// Stand-in for the platform's notification context: the values a notification is made of, and the way to send it.
package org.welvelix.commons.api.notification;

import org.welvelix.commons.api.notification.command.NotificationCommand;
import org.welvelix.commons.api.notification.command.NotificationExecutor;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;

/**
 * Carries the values that a notification plugin makes its notification of, then the notification that a template
 * builder makes its message of.
 */
public interface NotificationContext {

  /**
   * Keeps a value under the argument's key.
   *
   * @return this context
   */
  <T> NotificationContext append(ArgumentLiteral<T> argument, Object value);

  /**
   * @return the value kept under the argument's key, or null
   */
  <T> T value(ArgumentLiteral<T> argument);

  NotificationContext setNotificationInfo(NotificationInfo notification);

  NotificationInfo getNotificationInfo();

  /**
   * @return an executor that sends the notifications of the commands it is given
   */
  NotificationExecutor getNotificationExecutor();

  /**
   * @return the command that has the plugin of that key make and send its notification
   */
  NotificationCommand makeCommand(PluginKey key);
}
