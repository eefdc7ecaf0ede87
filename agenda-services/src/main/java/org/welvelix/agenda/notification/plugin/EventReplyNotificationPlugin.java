/*
 * Builds the notification of an attendee's answer for the event's creator. It is dropped when the
 * event is gone or not confirmed, when the creator answered their own event, when the creator's
 * identity is missing or deleted, or when the participant's identity is missing. The title comes
 * from the answered date when that date is stored with its own changes.
 */
package org.welvelix.agenda.notification.plugin;

import java.util.List;

import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.service.AgendaEventService;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.container.xml.InitParams;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * Tells the creator of an event an attendee's answer, linking to the date answered on.
 */
public class EventReplyNotificationPlugin extends AgendaBaseNotificationPlugin {

  private final IdentityManager    identityManager;

  private final AgendaEventService agendaEventService;

  public EventReplyNotificationPlugin(InitParams initParams, IdentityManager identityManager, AgendaEventService agendaEventService) {
    super(initParams);
    this.identityManager = identityManager;
    this.agendaEventService = agendaEventService;
  }

  @Override
  public NotificationInfo makeNotification(NotificationContext ctx) {
    EventAttendee reply = ctx.value(NotificationUtils.EVENT_REPLY);
    Event event = getConfirmedEvent(agendaEventService, reply.getEventId());
    // An answer from the creator would only notify the creator about themselves, so nothing is
    // built.
    if (event == null || event.getCreatorId() == reply.getIdentityId()) {
      return null;
    }
    Identity creator = identityManager.getIdentity(String.valueOf(event.getCreatorId()));
    Identity participant = identityManager.getIdentity(String.valueOf(reply.getIdentityId()));
    // A deleted participant is still named; only a missing participant stops the notification.
    if (creator == null || creator.isDeleted() || participant == null) {
      return null;
    }
    Event storedDate = getStoredDate(agendaEventService, event, reply.getFromOccurrenceId());
    // The answer is stored by its enum constant name and read back by the reply push message to
    // choose its title.
    NotificationInfo notification = NotificationInfo.instance()
                                                    .key(getKey())
                                                    .with("eventTitle", (storedDate == null ? event : storedDate).getSummary())
                                                    .with("eventDescription", event.getDescription())
                                                    .with("eventResponse", reply.getResponse().name())
                                                    .with("participantName", NotificationUtils.getFullName(participant));
    notification.setSendToUserIds(List.of(creator.getRemoteId()));
    // The answered occurrence is passed on, so the links refer to that date rather than to the
    // whole series.
    return NotificationUtils.withEventLinks(notification, reply.getEventId(), event, reply.getFromOccurrenceId());
  }
}
