/*
 * Builds the notification telling one promoted attendee that their seat is confirmed. It stops
 * when the event is gone or not confirmed, or when the attendee's identity is missing or deleted.
 * Otherwise it works out the start of the first date the seat covers and formats it. It then sends
 * the result to that single identity, together with the promotion's count of further dates and
 * whether it is open ended.
 */
package org.welvelix.agenda.notification.plugin;

import java.time.ZonedDateTime;
import java.util.List;

import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeePromotion;
import org.welvelix.agenda.service.AgendaCalendarService;
import org.welvelix.agenda.service.AgendaEventService;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.container.xml.InitParams;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * Tells an attendee given a seat from the waiting list that their participation is confirmed,
 * from which date and for how many more: a user through their account, a guest by mail.
 */
public class EventParticipationConfirmedNotificationPlugin extends AgendaBaseNotificationPlugin {

  private final IdentityManager       identityManager;

  private final AgendaEventService    agendaEventService;

  private final AgendaCalendarService agendaCalendarService;

  public EventParticipationConfirmedNotificationPlugin(InitParams initParams,
                                                       IdentityManager identityManager,
                                                       AgendaEventService agendaEventService,
                                                       AgendaCalendarService agendaCalendarService) {
    super(initParams);
    this.identityManager = identityManager;
    this.agendaEventService = agendaEventService;
    this.agendaCalendarService = agendaCalendarService;
  }

  @Override
  public NotificationInfo makeNotification(NotificationContext ctx) {
    // The promotion carries the attendee and the extent of the seat. It must be present, since the
    // next line reads it.
    EventAttendeePromotion promotion = ctx.value(NotificationUtils.EVENT_PROMOTION);
    EventAttendee promoted = promotion.attendee();
    Event event = getConfirmedEvent(agendaEventService, promoted.getEventId());
    Identity identity = identityManager.getIdentity(String.valueOf(promoted.getIdentityId()));
    if (event == null || identity == null || identity.isDeleted()) {
      return null;
    }
    // When this is null, getStoredDate returns null and the event's own start is kept below.
    ZonedDateTime occurrenceId = promoted.getFromOccurrenceId();
    Event storedDate = getStoredDate(agendaEventService, event, occurrenceId);
    // A date stored with its own changes supplies its own start, which may differ from the rule's.
    ZonedDateTime start = storedDate != null ? storedDate.getStart() : event.getStart();
    // This applies only to a series itself (parent id 0) with no stored change for that date. For
    // example, the third date of a weekly series starts at its occurrence id, not at the series'
    // first start. An event that is itself an occurrence keeps its own start.
    if (storedDate == null && event.getParentId() == 0 && occurrenceId != null) {
      // a date computed from the rule of its series starts at its occurrence id
      start = occurrenceId;
    }
    // an all-day date is a day wherever it is read
    String startDate = event.isAllDay() ? start.toLocalDate().toString() : start.toInstant().toString();
    // otherDates and openEnded are copied as text from the promotion. isGuest records
    // NotificationUtils.isGuest for the identity, so a guest and a user can be told apart.
    NotificationInfo notification = NotificationInfo.instance()
                                                    .key(getKey())
                                                    .with("eventTitle", (storedDate == null ? event : storedDate).getSummary())
                                                    .with("ownerId",
                                                          String.valueOf(agendaCalendarService.getCalendarById(event.getCalendarId())
                                                                                              .getOwnerId()))
                                                    .with("startDate", startDate)
                                                    .with("allDay", String.valueOf(event.isAllDay()))
                                                    .with("otherDates", String.valueOf(promotion.otherDates()))
                                                    .with("openEnded", String.valueOf(promotion.openEnded()))
                                                    .with("isGuest", String.valueOf(NotificationUtils.isGuest(identity)));
    // Only the promoted identity receives the notification, addressed by its remote id.
    notification.setSendToUserIds(List.of(identity.getRemoteId()));
    // The promoted occurrence id goes to the links, as the reply and capacity plugins do with
    // theirs.
    return NotificationUtils.withEventLinks(notification, promoted.getEventId(), event, occurrenceId);
  }
}
