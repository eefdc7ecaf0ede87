package org.welvelix.agenda.listener;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeePromotion;
import org.welvelix.agenda.model.WebSocketMessage;
import org.welvelix.agenda.service.AgendaEventService;
import org.welvelix.agenda.service.AgendaWebSocketService;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * Pushes an answer to the browsers of the attendee, and a promotion to those of the attendee and of
 * the creator, so that their agenda shows it at once. The source is the attendee row as it was.
 */
public class AgendaWebSocketEventReplyListener extends Listener<EventAttendee, Object> {

  private final ExoContainer           container;

  private final AgendaEventService     agendaEventService;

  private final IdentityManager        identityManager;

  private final AgendaWebSocketService webSocketService;

  public AgendaWebSocketEventReplyListener(ExoContainer container,
                                           AgendaEventService agendaEventService,
                                           IdentityManager identityManager,
                                           AgendaWebSocketService webSocketService) {
    this.container = container;
    this.agendaEventService = agendaEventService;
    this.identityManager = identityManager;
    this.webSocketService = webSocketService;
  }

  @Override
  public void onEvent(Event<EventAttendee, Object> event) {
    ExoContainerContext.setCurrentContainer(container);
    // a first answer has no row before it: the row it saved names the event and the attendee
    EventAttendee attendee = event.getSource() == null ? (EventAttendee) event.getData() : event.getSource();
    org.welvelix.agenda.model.Event agendaEvent = agendaEventService.getEventById(attendee.getEventId());
    if (agendaEvent == null) {
      return;
    }
    Set<String> usernames = new HashSet<>();
    addUsername(usernames, attendee.getIdentityId());
    long eventId = agendaEvent.getId();
    if (event.getData() instanceof EventAttendeePromotion promotion) {
      addUsername(usernames, agendaEvent.getCreatorId());
      // a promotion over other dates than the stored one is shown on the series
      if (agendaEvent.getParentId() > 0 && (promotion.otherDates() > 0 || promotion.openEnded())) {
        eventId = agendaEvent.getParentId();
      }
    }
    Map<String, Object> params = Map.of("eventId", eventId, "calendarId", agendaEvent.getCalendarId());
    webSocketService.sendMessage(new WebSocketMessage(event.getEventName(), params), usernames);
  }

  private void addUsername(Set<String> usernames, long identityId) {
    Identity identity = identityManager.getIdentity(String.valueOf(identityId));
    if (identity != null && !identity.isDeleted()) {
      usernames.add(identity.getRemoteId());
    }
  }
}
