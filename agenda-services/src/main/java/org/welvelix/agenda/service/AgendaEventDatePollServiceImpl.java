/*
 * Stores the candidate dates of an event whose date is still open, and the votes users cast for
 * them. Reads pass the caller's zone down to the storage. Saving binds each option to the given
 * event and keeps its id and its selected flag. voteDateOptions checks, in order, that the event
 * exists, that the voter is its creator or invited, that it is still TENTATIVE and that every
 * voted id belongs to the event. Only after all of these checks does it hand the votes to the
 * storage.
 */
package org.welvelix.agenda.service;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;

import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventDateOption;
import org.welvelix.agenda.storage.AgendaEventAttendeeStorage;
import org.welvelix.agenda.storage.AgendaEventDatePollStorage;
import org.welvelix.agenda.storage.AgendaEventStorage;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.exception.ObjectNotFoundException;

public class AgendaEventDatePollServiceImpl implements AgendaEventDatePollService {

  private final AgendaEventDatePollStorage datePollStorage;

  private final AgendaEventStorage         eventStorage;

  private final AgendaEventAttendeeStorage attendeeStorage;

  public AgendaEventDatePollServiceImpl(AgendaEventDatePollStorage datePollStorage,
                                        AgendaEventStorage eventStorage,
                                        AgendaEventAttendeeStorage attendeeStorage) {
    this.datePollStorage = datePollStorage;
    this.eventStorage = eventStorage;
    this.attendeeStorage = attendeeStorage;
  }

  @Override
  public List<EventDateOption> getEventDateOptions(long eventId, ZoneId userTimeZone) {
    return datePollStorage.getEventDateOptions(eventId, userTimeZone);
  }

  @Override
  public void saveEventDateOptions(long eventId, List<EventDateOption> dateOptions) {
    // Each option's own id is passed through, so the storage sees it. AgendaEventServiceImpl
    // passes 0 for the options of a new poll, and the stored id when it marks the chosen one
    // selected. The last argument is always null here, so whatever the input option held there is
    // not passed on.
    for (EventDateOption dateOption : dateOptions) {
      datePollStorage.saveEventDateOption(new EventDateOption(dateOption.getId(),
                                                              eventId,
                                                              dateOption.getStart(),
                                                              dateOption.getEnd(),
                                                              dateOption.isAllDay(),
                                                              dateOption.isSelected(),
                                                              null));
    }
  }

  @Override
  public EventDateOption getEventDateOption(long dateOptionId, ZoneId userTimeZone) {
    return datePollStorage.getEventDateOption(dateOptionId, userTimeZone);
  }

  @Override
  public void voteDateOptions(long eventId, List<Long> dateOptionIds, long identityId) throws IllegalAccessException,
                                                                                      ObjectNotFoundException {
    Event event = eventStorage.getEventById(eventId);
    if (event == null) {
      throw new ObjectNotFoundException("Event " + eventId + " does not exist");
    }
    // The creator may vote without an attendee row. Anyone else must be found invited among the
    // event's attendee rows.
    if (event.getCreatorId() != identityId
        && !NotificationUtils.isInvited(attendeeStorage.getEventAttendees(eventId).getEventAttendees(), identityId)) {
      throw new IllegalAccessException("User " + identityId + " may not vote in the date poll " + eventId);
    }
    // Once selectEventDateOption sets the event to CONFIRMED, later votes fail here with
    // IllegalStateException, which the method does not declare.
    if (event.getStatus() != EventStatus.TENTATIVE) {
      throw new IllegalStateException("The date of event " + eventId + " is already chosen");
    }
    // The zone only shapes how the dates are shown, not which ids exist, so any zone would do.
    // Every voted id is checked before anything is written, so one unknown id rejects the whole
    // vote. An empty list passes the check and goes to the storage as it is.
    List<Long> optionIds = getEventDateOptions(eventId, ZoneOffset.UTC).stream().map(EventDateOption::getId).toList();
    for (long dateOptionId : dateOptionIds) {
      if (!optionIds.contains(dateOptionId)) {
        throw new ObjectNotFoundException("Date option " + dateOptionId + " of event " + eventId + " does not exist");
      }
    }
    datePollStorage.saveEventDateVotes(eventId, dateOptionIds, identityId);
  }
}
