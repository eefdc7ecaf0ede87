// Stand-in for the platform's notification context: a fresh map of values per notification, sent through the executor.
package org.welvelix.commons.notification.impl;

import java.util.HashMap;
import java.util.Map;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.command.NotificationCommand;
import org.welvelix.commons.api.notification.command.NotificationExecutor;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;

public class NotificationContextImpl implements NotificationContext {

  private final Map<String, Object> values = new HashMap<>();

  private NotificationInfo          notification;

  /**
   * @return a new, empty context
   */
  public static NotificationContext cloneInstance() {
    return new NotificationContextImpl();
  }

  @Override
  public <T> NotificationContext append(ArgumentLiteral<T> argument, Object value) {
    values.put(argument.getKey(), value);
    return this;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T value(ArgumentLiteral<T> argument) {
    return (T) values.get(argument.getKey());
  }

  @Override
  public NotificationContext setNotificationInfo(NotificationInfo notification) {
    this.notification = notification;
    return this;
  }

  @Override
  public NotificationInfo getNotificationInfo() {
    return notification;
  }

  @Override
  public NotificationExecutor getNotificationExecutor() {
    return new NotificationExecutorImpl();
  }

  @Override
  public NotificationCommand makeCommand(PluginKey key) {
    return new NotificationCommand(key);
  }
}
