// Stand-in for the platform's base of template builders: each one makes a channel's message of one kind of notification.
package org.welvelix.commons.api.notification.channel.template;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.MessageInfo;

public abstract class AbstractTemplateBuilder {

  /**
   * @return the message of the context's notification, to its recipient; null when that recipient gets none on this
   *         channel
   */
  public abstract MessageInfo makeMessage(NotificationContext ctx);
}
