package org.welvelix.agenda.notification.pwa;

import org.welvelix.services.resources.ResourceBundleService;

/**
 * Tells an attendee promoted off the waiting list that their participation is confirmed.
 */
public class EventParticipationConfirmedNotificationPwaPlugin extends EventPwaNotificationPlugin {

  public EventParticipationConfirmedNotificationPwaPlugin(ResourceBundleService resourceBundleService) {
    super(resourceBundleService,
          "EventParticipationConfirmedNotificationPlugin",
          "pwa.notification.EventParticipationConfirmedNotificationPwaPlugin.title");
  }
}
