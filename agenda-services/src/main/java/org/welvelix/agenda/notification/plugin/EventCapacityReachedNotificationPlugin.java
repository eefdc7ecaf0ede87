/*
 * Builds the notification saying that an event, or one of its dates, is full. Nothing is produced
 * when the event is gone or no longer confirmed. Otherwise the notification goes first to the
 * creator, when that identity exists and is not deleted, and then to the managers of the calendar
 * owner's space. The title comes from the date stored with its own changes, when there is one.
 */
package org.welvelix.agenda.notification.plugin;

import java.time.ZonedDateTime;
import java.util.LinkedHashSet;
import java.util.Set;

import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.service.AgendaCalendarService;
import org.welvelix.agenda.service.AgendaEventService;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.container.xml.InitParams;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.spi.SpaceService;

/**
 * Tells the creator of an event and the managers of its space that the event, or one of its dates,
 * is full.
 */
public class EventCapacityReachedNotificationPlugin extends AgendaBaseNotificationPlugin {

  private final IdentityManager       identityManager;

  private final SpaceService          spaceService;

  private final AgendaEventService    agendaEventService;

  private final AgendaCalendarService agendaCalendarService;

  public EventCapacityReachedNotificationPlugin(InitParams initParams,
                                                IdentityManager identityManager,
                                                SpaceService spaceService,
                                                AgendaEventService agendaEventService,
                                                AgendaCalendarService agendaCalendarService) {
    super(initParams);
    this.identityManager = identityManager;
    this.spaceService = spaceService;
    this.agendaEventService = agendaEventService;
    this.agendaCalendarService = agendaCalendarService;
  }

  @Override
  public NotificationInfo makeNotification(NotificationContext ctx) {
    // The context must hold the event id, because unboxing it into a long throws on null.
    long eventId = ctx.value(NotificationUtils.CAPACITY_REACHED_EVENT_ID);
    // When this is null, getStoredDate returns null, so the event's own title is used.
    ZonedDateTime occurrenceId = ctx.value(NotificationUtils.EVENT_OCCURRENCE_ID);
    Event event = getConfirmedEvent(agendaEventService, eventId);
    if (event == null) {
      return null;
    }
    Calendar calendar = agendaCalendarService.getCalendarById(event.getCalendarId());
    // Insertion order puts the creator first, and the set keeps a manager who is also the creator
    // from being listed twice.
    Set<String> recipients = new LinkedHashSet<>();
    Identity creator = identityManager.getIdentity(String.valueOf(event.getCreatorId()));
    if (creator != null && !creator.isDeleted()) {
      recipients.add(creator.getRemoteId());
    }
    recipients.addAll(NotificationUtils.getSpaceManagers(identityManager, spaceService, calendar.getOwnerId()));
    // A date of a series stored with its own changes, such as a renamed session, supplies its own
    // title. A date computed from the rule, or a single event, falls back to the event's title.
    Event storedDate = getStoredDate(agendaEventService, event, occurrenceId);
    NotificationInfo notification = NotificationInfo.instance()
                                                    .key(getKey())
                                                    .with("eventTitle", (storedDate == null ? event : storedDate).getSummary())
                                                    .with("ownerId", String.valueOf(calendar.getOwnerId()));
    notification.setSendToUserIds(recipients.stream().toList());
    // The id read from the context and the requested occurrence are both passed on to build the
    // links.
    return NotificationUtils.withEventLinks(notification, eventId, event, occurrenceId);
  }
}
