package org.welvelix.agenda.notification.pwa;

import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.services.resources.ResourceBundleService;

/**
 * Tells an attendee promoted off the waiting list that their participation is confirmed.
 */
public class EventParticipationConfirmedNotificationPwaPlugin extends EventPwaNotificationPlugin {

  public EventParticipationConfirmedNotificationPwaPlugin(ResourceBundleService resourceBundleService) {
    super(resourceBundleService,
          NotificationUtils.PARTICIPATION_CONFIRMED_KEY.getId(),
          "pwa.notification.EventParticipationConfirmedNotificationPwaPlugin.title");
  }
}
