package org.welvelix.agenda.notification.pwa;

import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.services.resources.ResourceBundleService;

/**
 * Tells the creator that an event, or one of its dates, is full.
 */
public class EventCapacityReachedNotificationPwaPlugin extends EventPwaNotificationPlugin {

  public EventCapacityReachedNotificationPwaPlugin(ResourceBundleService resourceBundleService) {
    super(resourceBundleService,
          NotificationUtils.CAPACITY_REACHED_KEY.getId(),
          "pwa.notification.EventCapacityReachedNotificationPwaPlugin.title");
  }
}
