// Stand-in for the platform's notification command: which plugin makes the notification to send.
package org.welvelix.commons.api.notification.command;

import org.welvelix.commons.api.notification.model.PluginKey;

import lombok.Data;

@Data
public class NotificationCommand {

  private final PluginKey pluginKey;
}
