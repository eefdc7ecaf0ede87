package org.welvelix.agenda.notification.pwa;

import org.welvelix.services.resources.ResourceBundleService;

/**
 * Tells the creator that an event, or one of its dates, is full.
 */
public class EventCapacityReachedNotificationPwaPlugin extends EventPwaNotificationPlugin {

  public EventCapacityReachedNotificationPwaPlugin(ResourceBundleService resourceBundleService) {
    super(resourceBundleService,
          "EventCapacityReachedNotificationPlugin",
          "pwa.notification.EventCapacityReachedNotificationPwaPlugin.title");
  }
}
