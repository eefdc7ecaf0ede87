// Stand-in for the platform's notification executor: runs commands against a context and sends what they make.
package org.welvelix.commons.api.notification.command;

import org.welvelix.commons.api.notification.NotificationContext;

/**
 * Sends the notifications that the plugins of its commands make of a context.
 */
public interface NotificationExecutor {

  /**
   * @return this executor
   */
  NotificationExecutor with(NotificationCommand command);

  /**
   * Has each command's plugin make its notification of the context, and sends it to each recipient on every channel.
   *
   * @return true when at least one notification was sent
   */
  boolean execute(NotificationContext ctx);
}
