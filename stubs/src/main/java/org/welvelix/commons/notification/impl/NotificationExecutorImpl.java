// Stand-in for the platform's notification executor: keeps each plugin's notification for its recipients and logs their mail and push messages.
package org.welvelix.commons.notification.impl;

import io.meeds.pwa.model.PwaNotificationMessage;
import io.meeds.pwa.service.PwaNotificationService;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.channel.ChannelManager;
import org.welvelix.commons.api.notification.channel.template.AbstractTemplateBuilder;
import org.welvelix.commons.api.notification.channel.template.TemplateProvider;
import org.welvelix.commons.api.notification.command.NotificationCommand;
import org.welvelix.commons.api.notification.command.NotificationExecutor;
import org.welvelix.commons.api.notification.model.MessageInfo;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.plugin.BaseNotificationPlugin;
import org.welvelix.commons.api.notification.service.WebNotificationService;
import org.welvelix.commons.api.notification.service.setting.PluginContainer;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

public class NotificationExecutorImpl implements NotificationExecutor {

  private static final Log                LOG         = ExoLogger.getLogger(NotificationExecutorImpl.class);

  private static final String             WEB_CHANNEL = "WEB_CHANNEL";

  private final List<NotificationCommand> commands    = new ArrayList<>();

  @Override
  public NotificationExecutor with(NotificationCommand command) {
    commands.add(command);
    return this;
  }

  @Override
  public boolean execute(NotificationContext ctx) {
    PluginContainer pluginContainer = CommonsUtils.getService(PluginContainer.class);
    boolean sent = false;
    for (NotificationCommand command : commands) {
      BaseNotificationPlugin plugin = pluginContainer == null ? null : pluginContainer.getPlugin(command.getPluginKey());
      if (plugin == null) {
        LOG.warn("No notification plugin {} is registered", command.getPluginKey().getId());
        continue;
      }
      try {
        sent |= sendToRecipients(plugin, plugin.makeNotification(ctx));
      } catch (RuntimeException e) {
        LOG.error("The notification {} failed", plugin.getId(), e);
      }
    }
    return sent;
  }

  private boolean sendToRecipients(BaseNotificationPlugin plugin, NotificationInfo notification) {
    if (notification == null) {
      return false;
    }
    if (notification.getKey() == null) {
      notification.key(plugin.getKey());
    }
    for (String userId : notification.getSendToUserIds()) {
      NotificationInfo delivered = notification.clone();
      delivered.setTo(userId);
      deliver(delivered);
    }
    return !notification.getSendToUserIds().isEmpty();
  }

  private void deliver(NotificationInfo delivered) {
    WebNotificationService webNotificationService = CommonsUtils.getService(WebNotificationService.class);
    if (webNotificationService != null) {
      // Every recipient gets the web copy here, whatever channels they turned off in their
      // settings, unlike the platform, which keeps a web notification only for users whose web
      // channel is on.
      webNotificationService.save(delivered);
    }
    ChannelManager channelManager = CommonsUtils.getService(ChannelManager.class);
    NotificationContext deliveredContext = NotificationContextImpl.cloneInstance().setNotificationInfo(delivered);
    for (TemplateProvider provider : channelManager == null ? List.<TemplateProvider> of() : channelManager.getTemplateProviders()) {
      AbstractTemplateBuilder builder = provider.getTemplateBuilder().get(delivered.getKey());
      // the web channel renders a kept notification when it is read
      if (builder != null && !WEB_CHANNEL.equals(provider.getChannelId())) {
        try {
          MessageInfo message = builder.makeMessage(deliveredContext);
          if (message != null) {
            LOG.info("{} message to {}: {}", provider.getChannelId(), delivered.getTo(), message.getSubject());
          }
        } catch (RuntimeException e) {
          LOG.error("The {} message of {} to {} failed", provider.getChannelId(), delivered.getKey().getId(), delivered.getTo(), e);
        }
      }
    }
    PwaNotificationService pwaNotificationService = CommonsUtils.getService(PwaNotificationService.class);
    try {
      PwaNotificationMessage pushMessage = pwaNotificationService == null ? null : pwaNotificationService.process(delivered);
      if (pushMessage != null) {
        LOG.info("Installed app message to {}: {} {}", delivered.getTo(), pushMessage.getTitle(), pushMessage.getUrl());
      }
    } catch (RuntimeException e) {
      LOG.error("The installed app message of {} to {} failed", delivered.getKey().getId(), delivered.getTo(), e);
    }
  }
}
