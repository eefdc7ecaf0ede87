package org.welvelix.agenda.util;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeeList;
import org.welvelix.agenda.model.EventSeatCounts;
import org.welvelix.agenda.rest.model.EventAttendeeEntity;
import org.welvelix.agenda.rest.model.EventEntity;
import org.welvelix.agenda.service.AgendaCalendarService;
import org.welvelix.agenda.service.AgendaEventAttendeeService;
import org.welvelix.agenda.service.AgendaEventConferenceService;
import org.welvelix.agenda.service.AgendaEventDatePollService;
import org.welvelix.agenda.service.AgendaEventReminderService;
import org.welvelix.agenda.service.AgendaEventService;
import org.welvelix.agenda.service.AgendaRemoteEventService;
import org.welvelix.services.security.ConversationState;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.rest.entity.IdentityEntity;

/**
 * Builds the REST payloads of the events for the user of the current request.
 */
public class RestUtils {

  private RestUtils() {
  }

  /**
   * @return the identity id of the user of the current request, 0 when nobody is signed in
   */
  public static long getCurrentUserIdentityId(IdentityManager identityManager) {
    ConversationState state = ConversationState.getCurrent();
    Identity identity = state == null ? null : identityManager.getOrCreateUserIdentity(state.getIdentity().getUserId());
    return identity == null ? 0 : Long.parseLong(identity.getId());
  }

  /**
   * @param occurrenceId the date of a series shown, null for the event itself
   * @param expandProperties "attendees" or "all" lists every attendee, "response" the reader alone
   * @return the payload of the event with its seats at the date shown, the next date of a series
   *         when none is
   */
  public static EventEntity getEventEntity(IdentityManager identityManager,
                                           AgendaCalendarService agendaCalendarService,
                                           AgendaEventService agendaEventService,
                                           AgendaRemoteEventService agendaRemoteEventService,
                                           AgendaEventDatePollService agendaEventDatePollService,
                                           AgendaEventReminderService agendaEventReminderService,
                                           AgendaEventConferenceService agendaEventConferenceService,
                                           AgendaEventAttendeeService agendaEventAttendeeService,
                                           Event event,
                                           ZonedDateTime occurrenceId,
                                           ZoneId userTimeZone,
                                           List<String> expandProperties) {
    EventEntity eventEntity = RestEntityBuilder.fromEvent(agendaCalendarService,
                                                          agendaEventService,
                                                          identityManager,
                                                          event,
                                                          userTimeZone);
    long readerId = getCurrentUserIdentityId(identityManager);
    if (expandProperties.contains("all") || expandProperties.contains("attendees")) {
      fillAttendees(identityManager, agendaEventAttendeeService, eventEntity, occurrenceId, null, 0);
    } else if (expandProperties.contains("response")) {
      fillAttendees(identityManager, agendaEventAttendeeService, eventEntity, occurrenceId, null, readerId);
    }
    fillSeatCounts(agendaEventAttendeeService, eventEntity, readerId);
    return eventEntity;
  }

  /**
   * Lists the attendees shown at a date: those whose rows cover it. With no date, a series shows
   * each attendee once, with the answer at its next date.
   *
   * @param attendeesBySeriesId the attendee rows already read, by series id, to read none again
   * @param identityId the only attendee listed, 0 for all
   */
  public static void fillAttendees(IdentityManager identityManager,
                                   AgendaEventAttendeeService agendaEventAttendeeService,
                                   EventEntity eventEntity,
                                   ZonedDateTime occurrenceId,
                                   Map<Long, EventAttendeeList> attendeesBySeriesId,
                                   long identityId) {
    long eventId = eventEntity.getId() > 0 ? eventEntity.getId() : eventEntity.getParent().getId();
    List<EventAttendee> attendees;
    if (occurrenceId == null && eventEntity.getRecurrence() != null) {
      attendees = agendaEventAttendeeService.getSeriesAttendees(eventId);
    } else {
      EventAttendeeList eventAttendees = attendeesBySeriesId == null ? null : attendeesBySeriesId.get(eventId);
      if (eventAttendees == null) {
        eventAttendees = agendaEventAttendeeService.getEventAttendees(eventId);
      }
      attendees = eventAttendees.getEventAttendees(occurrenceId);
    }
    eventEntity.setAttendees(attendees.stream()
                                      .filter(attendee -> identityId == 0 || attendee.getIdentityId() == identityId)
                                      .map(attendee -> RestEntityBuilder.fromEventAttendee(identityManager, attendee))
                                      .collect(Collectors.toList()));
  }

  /**
   * Counts the seats taken and waited for at the date the entity shows, and the place of the reader
   * in the waiting list. A masked event shows none.
   */
  public static void fillSeatCounts(AgendaEventAttendeeService agendaEventAttendeeService,
                                    EventEntity eventEntity,
                                    long readerIdentityId) {
    EventSeatCounts seatCounts;
    if (eventEntity.isMasked()) {
      seatCounts = new EventSeatCounts(0, 0, null);
    } else if (eventEntity.getId() > 0) {
      seatCounts = agendaEventAttendeeService.getSeatCounts(eventEntity.getId(), null, readerIdentityId);
    } else {
      seatCounts = agendaEventAttendeeService.getSeatCounts(eventEntity.getParent().getId(),
                                                            occurrenceId(eventEntity),
                                                            readerIdentityId);
    }
    eventEntity.setAcceptedCount(seatCounts.taken());
    eventEntity.setWaitingCount(seatCounts.waiting());
    eventEntity.setWaitingListPosition(seatCounts.waitingListPosition());
  }

  /**
   * Turns the addresses typed as guests that name a user into that user, then keeps one entry by
   * account. A guest whose id names an existing identity was read back from the server and stays a
   * guest.
   *
   * @param attendees the attendees sent by a client, changed in place
   * @param callerIdentityId the user saving them
   */
  public static void resolveTypedAddresses(List<EventAttendeeEntity> attendees,
                                           IdentityManager identityManager,
                                           AgendaEventAttendeeService agendaEventAttendeeService,
                                           long callerIdentityId) {
    if (attendees == null) {
      return;
    }
    for (EventAttendeeEntity attendee : attendees) {
      IdentityEntity identity = attendee.getIdentity();
      if (NotificationUtils.GUEST_PROVIDER.equals(identity.getProviderId())
          && (identity.getId() == null || identityManager.getIdentity(identity.getId()) == null)) {
        Identity user = agendaEventAttendeeService.getUserIdentityByEmail(identity.getRemoteId(), callerIdentityId);
        if (user != null) {
          identity.setId(user.getId());
          identity.setProviderId(user.getProviderId());
          identity.setRemoteId(user.getRemoteId());
        }
      }
    }
    Set<String> ids = new HashSet<>();
    Set<List<String>> accounts = new HashSet<>();
    attendees.removeIf(attendee -> {
      IdentityEntity identity = attendee.getIdentity();
      boolean seen = ids.contains(identity.getId()) || accounts.contains(account(identity));
      if (identity.getId() != null) {
        ids.add(identity.getId());
      }
      if (account(identity) != null) {
        accounts.add(account(identity));
      }
      return seen;
    });
  }

  private static List<String> account(IdentityEntity identity) {
    return identity.getProviderId() == null || identity.getRemoteId() == null ? null
                                                                               : List.of(identity.getProviderId(),
                                                                                         identity.getRemoteId());
  }

  private static ZonedDateTime occurrenceId(EventEntity eventEntity) {
    return AgendaDateUtils.parseRFC3339ToZonedDateTime(eventEntity.getOccurrence().getId(), ZoneOffset.UTC)
                          .withZoneSameInstant(ZoneOffset.UTC);
  }
}
