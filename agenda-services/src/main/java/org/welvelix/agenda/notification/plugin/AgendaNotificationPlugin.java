/*
 * Builds the notification sent when an event is created or changed. It reads the event, its
 * attendees, the kind of change and the users already invited from the context, then copies the
 * event's fields into string parameters. NotificationUtils chooses the recipients from the
 * attendees. Users already invited are then taken off that list, and the event's links are added
 * last.
 */
package org.welvelix.agenda.notification.plugin;

import java.util.List;
import java.util.Set;

import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.service.AgendaCalendarService;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.container.xml.InitParams;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.spi.SpaceService;

/**
 * Tells the attendees of an event that they are invited to it, or that it changed.
 */
public class AgendaNotificationPlugin extends AgendaBaseNotificationPlugin {

  private final IdentityManager       identityManager;

  private final AgendaCalendarService agendaCalendarService;

  private final SpaceService          spaceService;

  public AgendaNotificationPlugin(InitParams initParams,
                                  IdentityManager identityManager,
                                  AgendaCalendarService agendaCalendarService,
                                  SpaceService spaceService) {
    super(initParams);
    this.identityManager = identityManager;
    this.agendaCalendarService = agendaCalendarService;
    this.spaceService = spaceService;
  }

  @Override
  public NotificationInfo makeNotification(NotificationContext ctx) {
    // The context must hold the event, since the modifier lookup below reads it without a null
    // check.
    Event event = ctx.value(NotificationUtils.EVENT_AGENDA);
    List<EventAttendee> attendees = ctx.value(NotificationUtils.EVENT_ATTENDEE);
    String modificationType = ctx.value(NotificationUtils.EVENT_MODIFICATION_TYPE);
    Set<String> alreadyInvited = ctx.value(NotificationUtils.EVENT_ALREADY_INVITED);
    // The modifier is treated as the author of the change, falling back to the creator when no
    // modifier id above zero is set. For example, modifierId 0 with creatorId 42 gives 42.
    long modifierId = event.getModifierId() > 0 ? event.getModifierId() : event.getCreatorId();
    // The calendar may be missing; in that case ownerId is stored as null rather than failing.
    Calendar calendar = agendaCalendarService.getCalendarById(event.getCalendarId());

    // Every parameter is stored as text: status, creator, modifier and allDay go through
    // String.valueOf, and the dates are written as ISO instants.
    NotificationInfo notification = NotificationInfo.instance()
                                                    .key(getKey())
                                                    .with("eventTitle", event.getSummary())
                                                    .with("eventDescription", event.getDescription())
                                                    .with("eventLocation", event.getLocation())
                                                    .with("modificationType", modificationType)
                                                    .with("eventStatus", String.valueOf(event.getStatus()))
                                                    .with("creatorId", String.valueOf(event.getCreatorId()))
                                                    .with("modifierId", String.valueOf(modifierId))
                                                    .with("ownerId", calendar == null ? null : String.valueOf(calendar.getOwnerId()))
                                                    // a date poll has no dates until one of its options is chosen
                                                    .with("startDate", event.getStart() == null ? null : event.getStart().toInstant().toString())
                                                    .with("endDate", event.getEnd() == null ? null : event.getEnd().toInstant().toString())
                                                    .with("allDay", String.valueOf(event.isAllDay()));
    // NotificationUtils fills the notification's send-to list from the attendees, the change kind
    // and the modifier id. The next step trims that list.
    NotificationUtils.setNotificationRecipients(identityManager,
                                                notification,
                                                spaceService,
                                                attendees,
                                                event,
                                                modificationType,
                                                modifierId);
    // A null set means nobody was recorded as already invited, so all the chosen recipients are
    // kept.
    if (alreadyInvited != null) {
      // Removal works on the list held by the notification itself, so the users removed here are
      // not sent this message.
      notification.getSendToUserIds().removeAll(alreadyInvited);
    }
    // Null is passed as the occurrence, whereas the capacity, confirmation and reply plugins pass
    // the date concerned.
    return NotificationUtils.withEventLinks(notification, event.getId(), event, null);
  }
}
