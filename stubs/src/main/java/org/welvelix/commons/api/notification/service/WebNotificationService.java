// Stand-in for the platform's web notification service: keeps each user's notifications, newest first, and the count on their badge.
package org.welvelix.commons.api.notification.service;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.WebNotificationFilter;

public class WebNotificationService {

  private final Map<String, LinkedList<NotificationInfo>> notifications = new ConcurrentHashMap<>();

  private final Map<String, AtomicInteger>                badges        = new ConcurrentHashMap<>();

  /**
   * Keeps the notification for the user it was delivered to, and adds one to their badge.
   */
  public void save(NotificationInfo notification) {
    LinkedList<NotificationInfo> userNotifications = notifications.computeIfAbsent(notification.getTo(), user -> new LinkedList<>());
    synchronized (userNotifications) {
      userNotifications.addFirst(notification);
    }
    badges.computeIfAbsent(notification.getTo(), user -> new AtomicInteger()).incrementAndGet();
  }

  /**
   * @return the filtered user's notifications, newest first, from {@code offset} on, at most {@code limit}
   */
  public List<NotificationInfo> getNotificationInfos(WebNotificationFilter filter, int offset, int limit) {
    LinkedList<NotificationInfo> userNotifications = notifications.get(filter.getUserId());
    if (userNotifications == null) {
      return new ArrayList<>();
    }
    synchronized (userNotifications) {
      return new ArrayList<>(userNotifications.stream().skip(offset).limit(limit).toList());
    }
  }

  public int getNumberOnBadge(String userId) {
    AtomicInteger badge = badges.get(userId);
    return badge == null ? 0 : badge.get();
  }
}
