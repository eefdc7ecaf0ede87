/*
 * Runs agenda events from end to end: creating, reading, updating, field patching, deleting and
 * splitting them, choosing the date of a poll, and keeping the rows that override single dates of
 * a recurring series. Such a row carries the series id as its parentId and an occurrence naming
 * its date. Reads check access with canViewEvent and convert times with inZone. Most writes run
 * inside a callable given to decideSteps().decide. An outer read throws for an unknown id and
 * names the target, and the callable reads the event again before changing it. Within those
 * writes, seat limits go through a fresh EventCapacityRules and attendee work goes through the
 * attendee service, while update broadcasts are handed to DecideContext.queue.
 */
package org.welvelix.agenda.service;

import static org.welvelix.agenda.constant.EventAttendeeResponse.ACCEPTED;
import static org.welvelix.agenda.constant.EventAttendeeResponse.NEEDS_ACTION;
import static org.welvelix.agenda.constant.EventAttendeeResponse.TENTATIVE;
import static org.welvelix.agenda.constant.EventAttendeeResponse.WAITING;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.welvelix.agenda.constant.AgendaEventModificationType;
import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.constant.EventAvailability;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.exception.AgendaException;
import org.welvelix.agenda.exception.AgendaExceptionType;
import org.welvelix.agenda.model.AgendaEventModification;
import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventConference;
import org.welvelix.agenda.model.EventDateOption;
import org.welvelix.agenda.model.EventOccurrence;
import org.welvelix.agenda.model.EventReminder;
import org.welvelix.agenda.model.EventSplit;
import org.welvelix.agenda.model.RemoteEvent;
import org.welvelix.agenda.storage.AgendaEventAttendeeStorage;
import org.welvelix.agenda.storage.AgendaEventStorage;
import org.welvelix.agenda.util.DecideContext;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.agenda.util.Utils;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.listener.ListenerService;

public class AgendaEventServiceImpl implements AgendaEventService {

  /**
   * Listener event name that createEvent broadcasts with the modification of the new event.
   */
  public static final String                 EVENT_CREATED = "exo.agenda.event.created";

  /**
   * Listener event name broadcast through DecideContext.queue after an update, a field patch or a
   * date choice.
   */
  public static final String                 EVENT_UPDATED = "exo.agenda.event.updated";

  /**
   * Key of the fields map that patchFields reads as the capacity. updateEventFields also checks
   * this key before applying the capacity rules.
   */
  private static final String                CAPACITY_FIELD = "capacity";

  private AgendaEventStorage                 agendaEventStorage;

  private AgendaEventAttendeeService         attendeeService;

  private final AgendaEventAttendeeStorage   attendeeStorage;

  private final AgendaCalendarService        calendarService;

  private final AgendaEventConferenceService conferenceService;

  private final AgendaEventReminderService   reminderService;

  private final AgendaEventDatePollService   datePollService;

  private final ListenerService              listenerService;

  /**
   * The same storages and services are later handed to each SeriesSplitter that splitEvent builds.
   */
  public AgendaEventServiceImpl(AgendaEventStorage agendaEventStorage,
                                AgendaEventAttendeeStorage attendeeStorage,
                                AgendaEventAttendeeService attendeeService,
                                AgendaCalendarService calendarService,
                                AgendaEventConferenceService conferenceService,
                                AgendaEventReminderService reminderService,
                                AgendaEventDatePollService datePollService,
                                ListenerService listenerService) {
    this.agendaEventStorage = agendaEventStorage;
    this.attendeeStorage = attendeeStorage;
    this.attendeeService = attendeeService;
    this.calendarService = calendarService;
    this.conferenceService = conferenceService;
    this.reminderService = reminderService;
    this.datePollService = datePollService;
    this.listenerService = listenerService;
  }

  @Override
  public Event getEventById(long eventId) {
    // Raw read: there is no access check and no zone conversion, and an unknown id yields whatever
    // the storage returns.
    return agendaEventStorage.getEventById(eventId);
  }

  @Override
  public Event getEventById(long eventId, ZoneId timeZone, long userIdentityId) throws IllegalAccessException {
    // An unknown id yields null rather than an exception. A known event the user may not see
    // throws, and a visible one comes back through inZone in the requested zone.
    Event event = agendaEventStorage.getEventById(eventId);
    if (event == null) {
      return null;
    }
    if (!canViewEvent(event, userIdentityId)) {
      throw new IllegalAccessException("User " + userIdentityId + " may not see event " + eventId);
    }
    return inZone(event, timeZone);
  }

  @Override
  public Event getEventOccurrence(long parentEventId,
                                  ZonedDateTime occurrenceId,
                                  ZoneId timeZone,
                                  long userIdentityId) throws IllegalAccessException {
    // The null zone leaves the series in its stored zone for the date lookup. The access check
    // happens inside this call, and conversion happens once, on the result.
    Event series = getEventById(parentEventId, null, userIdentityId);
    if (series == null) {
      return null;
    }
    // A stored row for the date wins; otherwise the date is built from the rule. The rule may give
    // null for an id it does not produce, and inZone passes that null through.
    Event dateRow = Utils.findDateRow(series, agendaEventStorage.getExceptionalOccurrences(parentEventId), occurrenceId);
    return inZone(dateRow == null ? Utils.getRuleDate(series, occurrenceId) : dateRow, timeZone);
  }

  @Override
  public List<Event> getEventOccurrencesInPeriod(Event recurrentEvent,
                                                 ZonedDateTime start,
                                                 ZonedDateTime end,
                                                 ZoneId timeZone,
                                                 int limit) {
    // A non-recurring event has no occurrences, so the rule code is never reached for it.
    if (recurrentEvent.getRecurrence() == null) {
      return List.of();
    }
    return Utils.getOccurrences(recurrentEvent, start, end, timeZone, limit);
  }

  @Override
  public Event getExceptionalOccurrenceEvent(long parentEventId, ZonedDateTime occurrenceId) {
    Event series = agendaEventStorage.getEventById(parentEventId);
    // An unknown series gives null instead of an exception.
    return series == null ? null : agendaEventStorage.findExceptionalOccurrence(series, occurrenceId);
  }

  @Override
  public Event saveEventExceptionalOccurrence(long eventId, ZonedDateTime occurrenceId) throws ObjectNotFoundException {
    // With no attendees, links or reminders given, createDateRow takes those of the series.
    return createEventExceptionalOccurrence(eventId, null, null, null, occurrenceId);
  }

  @Override
  public Event createEventExceptionalOccurrence(long eventId,
                                                List<EventAttendee> attendees,
                                                List<EventConference> conferences,
                                                List<EventReminder> reminders,
                                                ZonedDateTime occurrenceId) throws ObjectNotFoundException {
    // Links are checked before any read or write, so a rejected link fails the call with nothing
    // stored.
    Utils.checkConferenceUrls(conferences);
    Event series = getStoredEvent(eventId);
    return decideSteps().decide(DecideSteps.targetOf(series), () -> {
      Event locked = getStoredEvent(eventId);
      Event dateRow = Utils.findDateRow(locked, agendaEventStorage.getExceptionalOccurrences(eventId), occurrenceId);
      // An existing row is returned as it is, so asking twice for the same date creates only one
      // row.
      return dateRow == null ? createDateRow(locked, occurrenceId, null, attendees, conferences, reminders) : dateRow;
    });
  }

  @Override
  public Event createEvent(Event event,
                           List<EventAttendee> attendees,
                           List<EventConference> conferences,
                           List<EventReminder> reminders,
                           List<EventDateOption> dateOptions,
                           RemoteEvent remoteEvent,
                           boolean sendInvitation,
                           long userIdentityId) throws IllegalAccessException, ObjectNotFoundException {
    // confirmClose defaults to false.
    return createEvent(event, attendees, conferences, reminders, dateOptions, remoteEvent, sendInvitation, false, userIdentityId);
  }

  @Override
  public Event createEvent(Event event,
                           List<EventAttendee> attendees,
                           List<EventConference> conferences,
                           List<EventReminder> reminders,
                           List<EventDateOption> dateOptions,
                           RemoteEvent remoteEvent,
                           boolean sendInvitation,
                           boolean confirmClose,
                           long userIdentityId) throws IllegalAccessException, ObjectNotFoundException {
    Utils.checkConferenceUrls(conferences);
    EventCapacityRules.checkValue(event);
    // A form that carries a parent and an occurrence edits one date of a series rather than
    // creating an event. saveDateForm checks access for it, so the calendar checks below are
    // skipped.
    if (event.getParentId() != 0 && event.getOccurrence() != null) {
      return saveDateForm(event, attendees, conferences, reminders, confirmClose, userIdentityId);
    }
    Calendar calendar = calendarService.getCalendarById(event.getCalendarId());
    if (calendar == null) {
      throw new ObjectNotFoundException("Calendar " + event.getCalendarId() + " does not exist");
    }
    if (!calendarService.canCreateEvent(calendar, userIdentityId)) {
      throw new IllegalAccessException("User " + userIdentityId + " may not create events in calendar " + calendar.getId());
    }
    // The clone is what gets stored, so the caller's object is untouched. Id, parent, occurrence
    // and the capacity-reached mark are reset so values sent for them are ignored, and the caller
    // becomes both creator and modifier.
    Event toStore = event.clone();
    toStore.setId(0);
    toStore.setParentId(0);
    toStore.setOccurrence(null);
    toStore.setCreatorId(userIdentityId);
    toStore.setModifierId(userIdentityId);
    toStore.setCreated(now());
    toStore.setCapacityReachedDate(null);
    // A null status defaults to CONFIRMED and a null availability to BUSY.
    toStore.setStatus(event.getStatus() == null ? EventStatus.CONFIRMED : event.getStatus());
    toStore.setAvailability(event.getAvailability() == null ? EventAvailability.BUSY : event.getAvailability());
    boolean datePoll = dateOptions != null && !dateOptions.isEmpty();
    if (datePoll) {
      // A date poll has no date until one of its options is chosen.
      toStore.setStatus(EventStatus.TENTATIVE);
      toStore.setRecurrence(null);
      if (toStore.getTimeZoneId() == null) {
        // dateOptions is not empty here, so the first option exists. Its start's zone then wins
        // over the one normalize would take from the event's start.
        toStore.setTimeZoneId(dateOptions.get(0).getStart().getZone());
      }
    }
    normalize(toStore);
    // When the rules deny a capacity, it is silently set to 0 here, whereas updateEventFields
    // throws in the same case.
    if (!capacityRules().mayHoldCapacity(toStore)) {
      toStore.setCapacity(0);
    }
    // The event is written first because the attendees, links, reminders and options all need its
    // stored id.
    Event created = agendaEventStorage.createEvent(toStore);
    // In a poll, the creator's answer is left as given. Otherwise acceptedByCreator turns the
    // creator's unanswered row into ACCEPTED.
    attendeeService.saveEventAttendees(created,
                                       datePoll ? attendees : acceptedByCreator(attendees, userIdentityId),
                                       userIdentityId,
                                       false,
                                       false,
                                       null);
    // A null list means nothing to save. The services replace the event's rows with whatever list
    // they are given.
    if (conferences != null) {
      conferenceService.saveEventConferences(created.getId(), conferences);
    }
    if (reminders != null) {
      reminderService.saveEventReminders(created, reminders, userIdentityId);
    }
    if (datePoll) {
      // Options are stored as new rows of the new event (id 0, not selected), whatever ids or
      // flags the input carried.
      datePollService.saveEventDateOptions(created.getId(),
                                           dateOptions.stream()
                                                      .map(option -> new EventDateOption(0,
                                                                                         created.getId(),
                                                                                         option.getStart(),
                                                                                         option.getEnd(),
                                                                                         option.isAllDay(),
                                                                                         false,
                                                                                         null))
                                                      .toList());
    }
    AgendaEventModification modification = new AgendaEventModification(created.getId(),
                                                                       created.getCalendarId(),
                                                                       userIdentityId,
                                                                       Set.of(AgendaEventModificationType.ADDED));
    // Unlike the update signal, this broadcast runs at once, since creation does not go through
    // decide.
    listenerService.broadcast(EVENT_CREATED, modification, null);
    if (sendInvitation) {
      // Invitations use the attendee list as passed, not the acceptedByCreator copy.
      attendeeService.sendInvitations(created, attendees, modification);
    }
    // The event is read again so the caller gets its stored state after all the writes above.
    return agendaEventStorage.getEventById(created.getId());
  }

  @Override
  public Event updateEvent(Event event,
                           List<EventAttendee> attendees,
                           List<EventConference> conferences,
                           List<EventReminder> reminders,
                           List<EventDateOption> dateOptions,
                           RemoteEvent remoteEvent,
                           boolean sendInvitation,
                           long userIdentityId) throws IllegalAccessException, ObjectNotFoundException {
    return updateEvent(event, attendees, conferences, reminders, dateOptions, remoteEvent, sendInvitation, false, userIdentityId);
  }

  @Override
  public Event updateEvent(Event event,
                           List<EventAttendee> attendees,
                           List<EventConference> conferences,
                           List<EventReminder> reminders,
                           List<EventDateOption> dateOptions,
                           RemoteEvent remoteEvent,
                           boolean sendInvitation,
                           boolean confirmClose,
                           long userIdentityId) throws IllegalAccessException, ObjectNotFoundException {
    Utils.checkConferenceUrls(conferences);
    Event stored = getStoredEvent(event.getId());
    // The listed exception classes are the checked ones the callable throws and this method
    // declares.
    decideSteps().decide(DecideSteps.targetOf(stored), () -> {
      Event locked = getStoredEvent(event.getId());
      // Access is checked against the fresh read, not against the outer one.
      checkCanUpdate(locked, userIdentityId);
      Event toStore = event.clone();
      // Creator, creation time and parent always come from storage. Status, availability and open
      // keep their stored values when the form leaves them null.
      toStore.setCreatorId(locked.getCreatorId());
      toStore.setCreated(locked.getCreated());
      toStore.setParentId(locked.getParentId());
      toStore.setModifierId(userIdentityId);
      toStore.setStatus(event.getStatus() == null ? locked.getStatus() : event.getStatus());
      toStore.setAvailability(event.getAvailability() == null ? locked.getAvailability() : event.getAvailability());
      toStore.setOpen(event.getOpen() == null ? locked.getOpen() : event.getOpen());
      normalize(toStore);
      // Dates are compared as instants, so the same time in another zone is no change: 10:00 in a
      // UTC+1 zone equals 09:00 UTC.
      boolean datesChanged = !sameInstant(locked.getStart(), toStore.getStart())
          || !sameInstant(locked.getEnd(), toStore.getEnd());
      // On a date row the moved flag sticks: once set, it stays set even if this form restores the
      // rule's time.
      if (locked.getOccurrence() != null) {
        toStore.setOccurrence(new EventOccurrence(locked.getOccurrence().getId(),
                                                  true,
                                                  locked.getOccurrence().isDatesModified() || datesChanged));
      }
      // Rows of the series that hold nothing of their own are deleted first. The read on the next
      // line therefore sees only the rows that remain.
      if (isSeries(locked)) {
        dropDatesOfNoChange(locked, agendaEventStorage.getExceptionalOccurrences(locked.getId()));
      }
      List<Event> dateRows = isSeries(locked) ? agendaEventStorage.getExceptionalOccurrences(locked.getId()) : List.of();
      List<EventAttendee> storedRows = attendeeStorage.getEventAttendees(locked.getId()).getEventAttendees();
      // A null attendee list means the attendees are unchanged, so no one counts as removed.
      Set<Long> removedIdentityIds = attendees == null ? Set.of() : removedIdentities(storedRows, attendees);
      // The rules compare the old event with the new one against the stored rows and date rows.
      // The date rows they return are written back after the event itself.
      List<Event> changedDateRows = capacityRules().apply(locked, toStore, storedRows, dateRows, removedIdentityIds, confirmClose);
      Event updated = agendaEventStorage.updateEvent(toStore);
      changedDateRows.forEach(agendaEventStorage::updateEvent);
      // Moving a date row of a series may clear the series' capacity-reached mark.
      if (locked.getParentId() != 0 && datesChanged) {
        startSeriesReportOver(updated);
      }
      if (conferences != null) {
        // For a series, changed links are copied to every one of its date rows.
        saveConferences(updated, isSeries(locked), conferences);
      }
      if (reminders != null) {
        reminderService.saveEventReminders(updated, reminders, userIdentityId);
      }
      if (remoteEvent != null) {
        // The remote event service is looked up in the container at call time instead of being
        // passed to the constructor.
        ExoContainerContext.getService(AgendaRemoteEventService.class).saveRemoteEvent(updated.getId(), remoteEvent, userIdentityId);
      }
      AgendaEventModification modification = updateOf(updated, userIdentityId);
      if (EventCapacityRules.capacity(updated) != EventCapacityRules.capacity(locked)) {
        modification.addModificationType(AgendaEventModificationType.CAPACITY_UPDATED);
      }
      // With no list given, the stored rows are passed back, so attendees are still saved with the
      // datesChanged flag and the modification.
      List<EventAttendee> savedAttendees = attendees == null ? attendeeStorage.getEventAttendees(updated.getId())
                                                                              .getEventAttendees()
                                                             : attendees;
      attendeeService.saveEventAttendees(updated, savedAttendees, userIdentityId, false, datesChanged, modification);
      signalUpdate(modification);
      if (sendInvitation) {
        attendeeService.sendInvitations(updated, savedAttendees, modification);
      }
      // The callable's result is unused; the event is read again after decide returns.
      return null;
    }, IllegalAccessException.class, ObjectNotFoundException.class);
    return agendaEventStorage.getEventById(event.getId());
  }

  @Override
  public void updateEventFields(long eventId,
                                Map<String, List<String>> fields,
                                boolean updateAllOccurrences,
                                boolean sendInvitation,
                                long userIdentityId) throws IllegalAccessException, ObjectNotFoundException {
    updateEventFields(eventId, fields, updateAllOccurrences, sendInvitation, false, userIdentityId);
  }

  @Override
  public void updateEventFields(long eventId,
                                Map<String, List<String>> fields,
                                boolean updateAllOccurrences,
                                boolean sendInvitation,
                                boolean confirmClose,
                                long userIdentityId) throws IllegalAccessException, ObjectNotFoundException {
    Event stored = getStoredEvent(eventId);
    decideSteps().decide(DecideSteps.targetOf(stored), () -> {
      Event locked = getStoredEvent(eventId);
      checkCanUpdate(locked, userIdentityId);
      // This copy holds the state before patching, for the capacity rules and the change checks
      // below.
      Event before = locked.clone();
      EventStatus previousStatus = locked.getStatus();
      // Date rows are patched only on request and only for a series. Otherwise the list is empty
      // and only the event changes.
      List<Event> dateRows = updateAllOccurrences && isSeries(locked) ? agendaEventStorage.getExceptionalOccurrences(eventId)
                                                                      : List.of();
      // Date rows get every field except the capacity. For example,
      // {"summary":["A"],"capacity":["5"]} sets summary A on the event and on every row, but
      // capacity 5 only on the event.
      patchFields(locked, fields, true);
      dateRows.forEach(dateRow -> patchFields(dateRow, fields, false));
      EventCapacityRules capacityRules = capacityRules();
      // A capacity given explicitly fails here when it is not allowed, unlike createEvent, which
      // drops it. A value for which EventCapacityRules.capacity reports 0 always passes.
      if (fields.containsKey(CAPACITY_FIELD) && EventCapacityRules.capacity(locked) > 0 && !capacityRules.mayHoldCapacity(locked)) {
        throw new IllegalArgumentException(EventCapacityRules.NOT_ALLOWED);
      }
      // A field patch removes no one, hence the empty set.
      capacityRules.apply(before,
                          locked,
                          attendeeStorage.getEventAttendees(eventId).getEventAttendees(),
                          dateRows,
                          Set.of(),
                          confirmClose);
      // Only a switch into TENTATIVE asks for answers again. Patching TENTATIVE onto an event that
      // is already TENTATIVE changes no answer.
      if (locked.getStatus() == EventStatus.TENTATIVE && previousStatus != EventStatus.TENTATIVE) {
        startAnswersOverForADatePoll(locked.getId());
      }
      locked.setModifierId(userIdentityId);
      // The event is written before its date rows.
      agendaEventStorage.updateEvent(locked);
      dateRows.forEach(agendaEventStorage::updateEvent);
      AgendaEventModification modification = updateOf(locked, userIdentityId);
      boolean capacityUpdated = EventCapacityRules.capacity(locked) != EventCapacityRules.capacity(before);
      if (capacityUpdated) {
        modification.addModificationType(AgendaEventModificationType.CAPACITY_UPDATED);
      }
      if (capacityUpdated || locked.getStatus() != previousStatus || !Objects.equals(locked.getOpen(), before.getOpen())) {
        // The seats a write frees are given, then the marks written as the seats stand, silently.
        List<Event> pools = new ArrayList<>(dateRows);
        pools.add(locked);
        pools.forEach(pool -> attendeeService.promoteWaitingAttendees(pool.getId()));
        pools.forEach(pool -> attendeeService.updateCapacityReachedDate(pool.getId()));
      }
      signalUpdate(modification);
      return null;
    }, IllegalAccessException.class, ObjectNotFoundException.class);
  }

  @Override
  public void selectEventDateOption(long eventId, long dateOptionId, long userIdentityId) throws IllegalAccessException,
                                                                                          ObjectNotFoundException {
    Event stored = getStoredEvent(eventId);
    decideSteps().decide(DecideSteps.targetOf(stored), () -> {
      Event locked = getStoredEvent(eventId);
      // This check runs before the access check, so choosing twice fails with
      // IllegalStateException whoever calls.
      if (locked.getStatus() != EventStatus.TENTATIVE) {
        throw new IllegalStateException("The date of event " + eventId + " is already chosen");
      }
      checkCanUpdate(locked, userIdentityId);
      // Options are read in the event's zone, so the chosen start and end already carry it before
      // normalize runs.
      List<EventDateOption> dateOptions = datePollService.getEventDateOptions(eventId, Utils.getZone(locked));
      EventDateOption chosen = dateOptions.stream()
                                          .filter(option -> option.getId() == dateOptionId)
                                          .findFirst()
                                          .orElseThrow(() -> new ObjectNotFoundException("Date option " + dateOptionId
                                              + " does not exist"));
      chosen.setSelected(true);
      // Only the chosen option is saved, with its own id and selected set. The other options stay
      // as they are.
      datePollService.saveEventDateOptions(eventId, List.of(chosen));
      locked.setStart(chosen.getStart());
      locked.setEnd(chosen.getEnd());
      locked.setAllDay(chosen.isAllDay());
      locked.setStatus(EventStatus.CONFIRMED);
      locked.setModifierId(userIdentityId);
      normalize(locked);
      agendaEventStorage.updateEvent(locked);
      // Every row is reset: the creator to ACCEPTED with now as the answer date, everyone else to
      // NEEDS_ACTION with no date. Rows that already hold the target answer are neither written
      // nor broadcast.
      for (EventAttendee row : attendeeStorage.getEventAttendees(eventId).getEventAttendees()) {
        EventAttendeeResponse response = row.getIdentityId() == locked.getCreatorId() ? ACCEPTED : NEEDS_ACTION;
        if (row.getResponse() != response) {
          EventAttendee chosenAnswer = row.clone();
          chosenAnswer.setResponse(response);
          chosenAnswer.setResponseDate(response == ACCEPTED ? now() : null);
          EventAttendee saved = attendeeStorage.saveEventAttendee(chosenAnswer, eventId);
          // The listener gets the old row and the saved one, queued like the update signal.
          DecideContext.queue(() -> listenerService.broadcast(AgendaEventAttendeeServiceImpl.RESPONSE_SAVED, row, saved));
        }
      }
      signalUpdate(updateOf(locked, userIdentityId));
      return null;
    }, IllegalAccessException.class, ObjectNotFoundException.class);
  }

  @Override
  public void moveExceptionalOccurrences(long fromSeriesId,
                                         long toSeriesId,
                                         ZonedDateTime fromOccurrenceId,
                                         long userIdentityId) throws IllegalAccessException, AgendaException {
    // Both series are targeted, since rows change parent from one to the other. There is no outer
    // read, so existence is checked inside.
    decideSteps().decide(DecideSteps.targetOfSeries(new long[] { fromSeriesId, toSeriesId }), () -> {
      Event from = agendaEventStorage.getEventById(fromSeriesId);
      Event to = agendaEventStorage.getEventById(toSeriesId);
      if (from == null || to == null) {
        throw new AgendaException(AgendaExceptionType.EVENT_NOT_FOUND);
      }
      // Only the target must be a series (no parent, with a rule). The source only has to exist.
      if (to.getParentId() != 0 || to.getRecurrence() == null) {
        throw new IllegalArgumentException("Event " + toSeriesId + " is no series");
      }
      checkCanUpdate(from, userIdentityId);
      checkCanUpdate(to, userIdentityId);
      // isBefore excludes only earlier dates, so a row dated exactly at fromOccurrenceId moves
      // with the later ones.
      List<Long> moved = agendaEventStorage.getExceptionalOccurrences(fromSeriesId)
                                           .stream()
                                           .filter(row -> !row.getOccurrence().getId().isBefore(fromOccurrenceId))
                                           .map(Event::getId)
                                           .toList();
      agendaEventStorage.setParent(moved, toSeriesId);
      // After the move, the rows take the target's capacity unless their answers exceed it.
      takeSeriesLimit(to, moved);
      return null;
    }, IllegalAccessException.class, AgendaException.class);
  }

  @Override
  public List<Event> getEvents(long userIdentityId,
                               String query,
                               ZonedDateTime start,
                               ZonedDateTime end,
                               ZoneId timeZone,
                               int limit) {
    List<Long> ownerIds = calendarService.getVisibleOwnerIds(userIdentityId);
    List<Event> events = new ArrayList<>();
    // The storage matches ids by user, visible owners, query and period. An id whose event is gone
    // by the time it is read is skipped.
    for (long eventId : agendaEventStorage.getEventIds(userIdentityId, ownerIds, query, start, end)) {
      Event event = agendaEventStorage.getEventById(eventId);
      if (event == null) {
        continue;
      }
      // A non-series event, or a series queried without both bounds, is added once. A series with
      // both bounds expands to its occurrences in the period.
      if (!isSeries(event) || start == null || end == null) {
        events.add(inZone(event, timeZone));
        continue;
      }
      List<Event> dateRows = agendaEventStorage.getExceptionalOccurrences(eventId);
      // No limit is passed here; the limit applies only after all events are sorted.
      for (Event date : Utils.getOccurrences(event, start, end, timeZone, 0)) {
        Event dateRow = Utils.findDateRow(event, dateRows, date.getOccurrence().getId());
        // A stored row replaces the rule date it matches, and only rows go through inZone here.
        events.add(dateRow == null ? date : inZone(dateRow, timeZone));
      }
    }
    // ZonedDateTime orders by instant first, so events in different zones sort by real time.
    events.sort(Comparator.comparing(Event::getStart));
    // A limit of 0 or less returns everything. For example, 12 events with limit 10 return the
    // first 10 as a view of the sorted list.
    return limit > 0 && events.size() > limit ? events.subList(0, limit) : events;
  }

  @Override
  public void deleteEventById(long eventId, long userIdentityId) throws IllegalAccessException, ObjectNotFoundException {
    Event stored = getStoredEvent(eventId);
    decideSteps().decide(DecideSteps.targetOf(stored), () -> {
      Event locked = getStoredEvent(eventId);
      checkCanUpdate(locked, userIdentityId);
      // The date rows of the event are deleted before the event itself.
      agendaEventStorage.getExceptionalOccurenceIds(eventId).forEach(agendaEventStorage::deleteEventById);
      agendaEventStorage.deleteEventById(eventId);
      return null;
    }, IllegalAccessException.class, ObjectNotFoundException.class);
  }

  @Override
  public Event splitEvent(long seriesId,
                          EventSplit split,
                          ZonedDateTime splitFrom,
                          boolean sendInvitation,
                          boolean confirmClose,
                          long userIdentityId) throws IllegalAccessException, AgendaException {
    // A new splitter is built for each call, sharing this service and its storages and services.
    return new SeriesSplitter(this,
                              agendaEventStorage,
                              attendeeStorage,
                              attendeeService,
                              calendarService,
                              conferenceService,
                              reminderService,
                              listenerService).split(seriesId, split, splitFrom, sendInvitation, confirmClose, userIdentityId);
  }

  @Override
  public boolean canCreateEvent(Calendar calendar, long identityId) {
    return calendarService.canCreateEvent(calendar, identityId);
  }

  /**
   * Sets fields of an event from their values as strings.
   *
   * @param withCapacity whether the capacity is set too
   */
  private static void patchFields(Event event, Map<String, List<String>> fields, boolean withCapacity) {
    for (Map.Entry<String, List<String>> field : fields.entrySet()) {
      // Only the first value of each list is used. A null or empty list gives null, which makes
      // status, calendarId and timeZoneId throw and sets open to false.
      String value = field.getValue() == null || field.getValue().isEmpty() ? null : field.getValue().get(0);
      switch (field.getKey()) {
      case "summary" -> event.setSummary(value);
      case "description" -> event.setDescription(value);
      case "location" -> event.setLocation(value);
      case "status" -> event.setStatus(EventStatus.valueOf(value));
      case "open" -> event.setOpen(Boolean.parseBoolean(value));
      case "calendarId" -> event.setCalendarId(Long.parseLong(value));
      case "timeZoneId" -> event.setTimeZoneId(ZoneId.of(value));
      case CAPACITY_FIELD -> {
        // Skipped for date rows, so a capacity patch changes only the event.
        if (withCapacity) {
          event.setCapacity(EventCapacityRules.parse(value));
        }
      }
      // Any other key throws while the event is only changed in memory, so updateEventFields
      // stores nothing.
      default -> throw new IllegalArgumentException("Field " + field.getKey() + " may not be changed alone");
      }
    }
  }

  /**
   * @param event an event
   * @param identityId a user
   * @return whether the user may change the event: its creator, or who may edit every event of its
   *         calendar
   */
  @Override
  public boolean canUpdateEvent(Event event, long identityId) {
    // The creator needs no calendar lookup; for anyone else, a missing calendar denies the update.
    if (event.getCreatorId() == identityId) {
      return true;
    }
    Calendar calendar = calendarService.getCalendarById(event.getCalendarId());
    return calendar != null && calendarService.canEditEvents(calendar, identityId);
  }

  /**
   * Saves the form of one date of a series: the row of that date when it has one, else a new row.
   * An attendee allowed to update the series may only add the row of a date that has none, of a
   * series of one date a day, named both by its day in the series zone and by its UTC day.
   */
  private Event saveDateForm(Event form,
                             List<EventAttendee> attendees,
                             List<EventConference> conferences,
                             List<EventReminder> reminders,
                             boolean confirmClose,
                             long userIdentityId) throws IllegalAccessException, ObjectNotFoundException {
    Event series = getStoredEvent(form.getParentId());
    return decideSteps().decide(DecideSteps.targetOf(series), () -> {
      Event locked = getStoredEvent(form.getParentId());
      ZonedDateTime occurrenceId = form.getOccurrence().getId();
      // The existing row for this date, or null while the date still follows the rule.
      Event dateRow = Utils.findDateRow(locked, agendaEventStorage.getExceptionalOccurrences(locked.getId()), occurrenceId);
      // A non-editor is denied if any condition fails. The series must allow attendee updates, the
      // user must have a row on it, and the date must have no row yet. The rule must also give one
      // date a day at most, and namesOneDate must hold.
      if (!canUpdateEvent(locked, userIdentityId)) {
        boolean attendee = !attendeeStorage.getEventAttendees(locked.getId()).getEventAttendees(userIdentityId).isEmpty();
        if (!locked.isAllowAttendeeToUpdate() || !attendee || dateRow != null
            || Utils.hasSeveralDatesADay(locked.getRecurrence()) || !namesOneDate(locked, occurrenceId)) {
          throw new IllegalAccessException("User " + userIdentityId + " may not add a date to event " + locked.getId());
        }
      }
      Event toStore = form.clone();
      Event ruleDate = Utils.getRuleDate(locked, occurrenceId);
      // The rows counted for capacity are those of the date row when it exists. Otherwise they are
      // the series rows valid at the rule's own id, or at the given id when the rule gives none.
      List<EventAttendee> rows = dateRow == null ? attendeeStorage.getEventAttendees(locked.getId())
                                                                  .getEventAttendees(ruleDate == null ? occurrenceId
                                                                                                      : ruleDate.getOccurrence().getId())
                                                 : attendeeStorage.getEventAttendees(dateRow.getId()).getEventAttendees();
      // The rules compare against the row when one exists, else against the series. An empty
      // attendee list, like null, removes no one.
      capacityRules().apply(dateRow == null ? locked : dateRow,
                            toStore,
                            rows,
                            List.of(),
                            attendees == null || attendees.isEmpty() ? Set.of() : removedIdentities(rows, attendees),
                            confirmClose);
      if (dateRow == null) {
        return createDateRow(locked, occurrenceId, toStore, attendees, conferences, reminders);
      }
      // Id, calendar, creator and creation time come from the existing row, not from the form.
      toStore.setId(dateRow.getId());
      toStore.setCalendarId(dateRow.getCalendarId());
      toStore.setCreatorId(dateRow.getCreatorId());
      toStore.setCreated(dateRow.getCreated());
      toStore.setModifierId(userIdentityId);
      // The moved flag is computed again from the form's start against the date the id names.
      toStore.setOccurrence(new EventOccurrence(dateRow.getOccurrence().getId(),
                                                true,
                                                isMoved(locked, dateRow.getOccurrence().getId(), toStore)));
      normalize(toStore);
      Event updated = agendaEventStorage.updateEvent(toStore);
      // An empty attendee list saves nothing here.
      if (attendees != null && !attendees.isEmpty()) {
        attendeeService.saveEventAttendees(updated, attendees, userIdentityId, false, false, null);
      }
      saveCopies(updated, conferences, reminders);
      return updated;
    }, IllegalAccessException.class, ObjectNotFoundException.class);
  }

  /**
   * Stores the row of a date of a series, from a form or as the rule gives it. The attendees, the
   * conferences and the reminders are those given, else those of the series valid at the date. A
   * row that starts full bears the capacity-reached mark, without telling it.
   */
  private Event createDateRow(Event series,
                              ZonedDateTime occurrenceId,
                              Event form,
                              List<EventAttendee> attendees,
                              List<EventConference> conferences,
                              List<EventReminder> reminders) {
    // The row takes the rule's own id when the rule gives the date, else the id asked for.
    Event ruleDate = Utils.getRuleDate(series, occurrenceId);
    ZonedDateTime dateId = ruleDate == null ? occurrenceId : ruleDate.getOccurrence().getId();
    Event row;
    // The start comes from the form, else from the rule's date, else from a copy of the series
    // shifted to the id with the same length. For example, a 10:00–11:30 series asked at 14:00
    // gives 14:00–15:30.
    if (form != null) {
      row = form.clone();
    } else if (ruleDate != null) {
      row = ruleDate;
    } else {
      row = series.clone();
      row.setEnd(occurrenceId.plus(Duration.between(series.getStart(), series.getEnd())));
      row.setStart(occurrenceId);
    }
    // Whatever the source, these fields are forced from the series, so the row is a fresh child
    // with no rule of its own.
    row.setId(0);
    row.setParentId(series.getId());
    row.setRecurrence(null);
    row.setCalendarId(series.getCalendarId());
    row.setCreatorId(series.getCreatorId());
    row.setTimeZoneId(series.getTimeZoneId());
    row.setCreated(now());
    row.setCapacityReachedDate(null);
    // Only a form can mark a row moved; rows built from the rule are never moved.
    row.setOccurrence(new EventOccurrence(dateId, true, form != null && isMoved(series, dateId, row)));
    normalize(row);
    Event created = agendaEventStorage.createEvent(row);
    // Series attendee rows valid at the date are copied onto the new row with their answers and
    // ranges.
    List<EventAttendee> seriesRows = attendeeStorage.getEventAttendees(series.getId()).getEventAttendees(dateId);
    for (EventAttendee seriesRow : seriesRows) {
      attendeeStorage.saveEventAttendee(new EventAttendee(0,
                                                          created.getId(),
                                                          seriesRow.getIdentityId(),
                                                          seriesRow.getFromOccurrenceId(),
                                                          seriesRow.getUntilOccurrenceId(),
                                                          seriesRow.getResponse(),
                                                          seriesRow.getResponseDate()),
                                        created.getId());
    }
    if (attendees != null && !attendees.isEmpty()) {
      // Given attendees are saved after the copies, in the name of the row's creator rather than
      // the caller.
      attendeeService.saveEventAttendees(created, attendees, created.getCreatorId(), false, false, null);
    }
    // Null lists fall back to those of the series, so a row built from the rule repeats its links
    // and reminders.
    saveCopies(created,
               conferences == null ? conferenceService.getEventConferences(series.getId()) : conferences,
               reminders == null ? reminderService.getEventReminders(series.getId()) : reminders);
    // A null capacity counts as 0, which never sets the mark. For example, capacity 3 with 3
    // ACCEPTED rows sets the mark to now, while 2 rows leave it unset.
    int capacity = created.getCapacity() == null ? 0 : created.getCapacity();
    long accepted = attendeeStorage.getEventAttendees(created.getId())
                                   .getEventAttendees()
                                   .stream()
                                   .filter(attendee -> attendee.getResponse() == ACCEPTED)
                                   .count();
    if (capacity > 0 && accepted >= capacity) {
      agendaEventStorage.saveCapacityReachedDate(created.getId(), now());
    }
    return agendaEventStorage.getEventById(created.getId());
  }

  /**
   * A null list leaves the event's links or reminders as they are.
   */
  void saveCopies(Event event, List<EventConference> conferences, List<EventReminder> reminders) {
    if (conferences != null) {
      conferenceService.saveEventConferences(event.getId(), conferences);
    }
    if (reminders != null) {
      // saveEventReminders replaces the rows of one receiver per call, so reminders are grouped by
      // receiver. For example, two reminders for A and one for B make two calls.
      reminders.stream()
               .collect(Collectors.groupingBy(EventReminder::getReceiverId))
               .forEach((receiverId, receiverReminders) -> reminderService.saveEventReminders(event,
                                                                                              receiverReminders,
                                                                                              receiverId));
    }
  }

  /**
   * Gives the rows of dates moved under a series its limit, but to those whose Yes answers exceed
   * it, which keep their own.
   */
  private void takeSeriesLimit(Event series, List<Long> dateRowIds) {
    // A limit of 0 is taken by every row whatever its answers.
    int limit = EventCapacityRules.capacity(series);
    for (long dateRowId : dateRowIds) {
      Event dateRow = agendaEventStorage.getEventById(dateRowId);
      // For example, with limit 10, a row with 12 accepted answers keeps its own capacity. A row
      // with 8 takes 10, then its waiting attendees are promoted and its mark is computed again.
      if (EventCapacityRules.capacity(dateRow) != limit
          && (limit == 0 || SeatRule.acceptedAt(attendeeStorage.getEventAttendees(dateRowId).getEventAttendees(), null, 0) <= limit)) {
        dateRow.setCapacity(limit);
        agendaEventStorage.updateEvent(dateRow);
        attendeeService.promoteWaitingAttendees(dateRowId);
        attendeeService.updateCapacityReachedDate(dateRowId);
      }
    }
  }

  /**
   * Clears the capacity-reached mark of the series of a date that fills with it, once the date is
   * moved: the report of the series starts over.
   */
  private void startSeriesReportOver(Event dateRow) {
    Event series = agendaEventStorage.getEventById(dateRow.getParentId());
    // Only a series whose mark is set is checked, and the mark is cleared only when
    // fillsWithSeries holds for this row. The series rows reach SeriesDates through a supplier
    // rather than a list.
    if (series != null && isSeries(series) && series.getCapacityReachedDate() != null
        && EventCapacityRules.fillsWithSeries(series,
                                              dateRow,
                                              new SeriesDates(series,
                                                              () -> agendaEventStorage.getExceptionalOccurrences(series.getId()),
                                                              now()))) {
      agendaEventStorage.saveCapacityReachedDate(series.getId(), null);
    }
  }

  private EventCapacityRules capacityRules() {
    // A new rules object is built for each call, on the same storages and calendar service.
    return new EventCapacityRules(agendaEventStorage, attendeeStorage, calendarService);
  }

  /**
   * @return the identities of the rows left out of a list of attendees
   */
  private static Set<Long> removedIdentities(List<EventAttendee> rows, List<EventAttendee> attendees) {
    // For example, stored identities 1, 2, 3 and given 2, 3, 4 give {1}; newcomers are not
    // reported.
    Set<Long> kept = attendees.stream().map(EventAttendee::getIdentityId).collect(Collectors.toSet());
    return rows.stream().map(EventAttendee::getIdentityId).filter(identityId -> !kept.contains(identityId)).collect(Collectors.toSet());
  }

  /**
   * Saves the links of an event; when those a series returns change, the rows of its dates take
   * them too.
   */
  private void saveConferences(Event event, boolean series, List<EventConference> conferences) {
    // Links are compared as ordered pairs of type and URL before and after the save. A reordering
    // counts as a change, while ids and other fields do not.
    List<List<String>> links = links(conferenceService.getEventConferences(event.getId()));
    conferenceService.saveEventConferences(event.getId(), conferences);
    List<EventConference> saved = conferenceService.getEventConferences(event.getId());
    // Only a series pushes its links to its date rows, and each row gets the stored visible links
    // rather than the input.
    if (series && !links.equals(links(saved))) {
      agendaEventStorage.getExceptionalOccurrences(event.getId())
                        .forEach(dateRow -> conferenceService.saveEventConferences(dateRow.getId(), saved));
    }
  }

  private static List<List<String>> links(List<EventConference> conferences) {
    // Arrays.asList accepts a null type or URL, which List.of would reject.
    return conferences.stream().map(conference -> Arrays.asList(conference.getType(), conference.getUrl())).toList();
  }

  /**
   * Deletes the rows of the dates of a series that hold nothing of their own: the fields of the
   * series, no answer and no move.
   */
  private void dropDatesOfNoChange(Event series, List<Event> dateRows) {
    for (Event dateRow : dateRows) {
      // Any answer other than NEEDS_ACTION counts as answered.
      boolean answered = attendeeStorage.getEventAttendees(dateRow.getId())
                                        .getEventAttendees()
                                        .stream()
                                        .anyMatch(attendee -> attendee.getResponse() != NEEDS_ACTION);
      // Only summary, description, location and status are compared, so a row that differs only in
      // other fields is deleted too.
      if (!answered && !dateRow.getOccurrence().isDatesModified()
          && Objects.equals(dateRow.getSummary(), series.getSummary())
          && Objects.equals(dateRow.getDescription(), series.getDescription())
          && Objects.equals(dateRow.getLocation(), series.getLocation()) && dateRow.getStatus() == series.getStatus()) {
        agendaEventStorage.deleteEventById(dateRow.getId());
      }
    }
  }

  /**
   * A switch to a date poll asks the answers again: a Yes becomes a Maybe, a waiting answer none.
   */
  private void startAnswersOverForADatePoll(long eventId) {
    for (EventAttendee row : attendeeStorage.getEventAttendees(eventId).getEventAttendees()) {
      // Other answers are left alone. Rows are saved straight to storage with no broadcast.
      if (row.getResponse() == ACCEPTED || row.getResponse() == WAITING) {
        EventAttendee asked = row.clone();
        asked.setResponse(row.getResponse() == ACCEPTED ? TENTATIVE : NEEDS_ACTION);
        attendeeStorage.saveEventAttendee(asked, eventId);
      }
    }
  }

  /**
   * @return whether the identifier names a date of the series both by its day in the series zone
   *         and by its UTC day
   */
  private boolean namesOneDate(Event series, ZonedDateTime occurrenceId) {
    Event ruleDate = Utils.getRuleDate(series, occurrenceId);
    // An all-day series needs only the rule date. Otherwise the UTC days must match: a rule date
    // at 00:30 in a UTC+1 zone is 23:30 UTC of the previous day, so the asked id must fall on that
    // previous UTC day.
    return ruleDate != null && (series.isAllDay()
        || ruleDate.getOccurrence()
                   .getId()
                   .withZoneSameInstant(ZoneOffset.UTC)
                   .toLocalDate()
                   .equals(occurrenceId.withZoneSameInstant(ZoneOffset.UTC).toLocalDate()));
  }

  /**
   * @return whether the row starts elsewhere than its date: another instant, or another day for an
   *         all-day series
   */
  private boolean isMoved(Event series, ZonedDateTime dateId, Event row) {
    // A row without a start never counts as moved.
    if (row.getStart() == null) {
      return false;
    }
    if (series.isAllDay()) {
      // All-day rows compare the day of their start with the series day that Utils.getSeriesDate
      // gives for the id, so a different hour is no move.
      return !Utils.getSeriesDate(series, dateId).equals(row.getStart().toLocalDate());
    }
    // Timed rows compare instants, so the same instant in another zone is no move.
    return !dateId.isEqual(row.getStart());
  }

  private boolean canViewEvent(Event event, long identityId) {
    // Editors and invitees of the event, or of its series for a date row, may see it. Otherwise
    // anyone allowed to create events in its calendar may.
    if (canUpdateEvent(event, identityId) || isInvited(event.getId(), identityId)
        || (event.getParentId() != 0 && isInvited(event.getParentId(), identityId))) {
      return true;
    }
    Calendar calendar = calendarService.getCalendarById(event.getCalendarId());
    return calendar != null && calendarService.canCreateEvent(calendar, identityId);
  }

  private boolean isInvited(long eventId, long identityId) {
    return NotificationUtils.isInvited(attendeeStorage.getEventAttendees(eventId).getEventAttendees(), identityId);
  }

  private void checkCanUpdate(Event event, long identityId) throws IllegalAccessException {
    if (!canUpdateEvent(event, identityId)) {
      throw new IllegalAccessException("User " + identityId + " may not update event " + event.getId());
    }
  }

  private static AgendaEventModification updateOf(Event event, long userIdentityId) {
    return new AgendaEventModification(event.getId(),
                                       event.getCalendarId(),
                                       userIdentityId,
                                       Set.of(AgendaEventModificationType.UPDATED));
  }

  private void signalUpdate(AgendaEventModification modification) {
    // The broadcast is handed to DecideContext.queue instead of being run at once.
    DecideContext.queue(() -> listenerService.broadcast(EVENT_UPDATED, modification, null));
  }

  /**
   * @return the attendees of a new event, its creator answering Yes unless they answered already
   */
  private static List<EventAttendee> acceptedByCreator(List<EventAttendee> attendees, long creatorIdentityId) {
    // null stays null, so saveEventAttendees receives the same null.
    if (attendees == null) {
      return null;
    }
    return attendees.stream().map(attendee -> {
      // Only the creator's row with no answer, or with NEEDS_ACTION, becomes ACCEPTED, and that
      // row is cloned rather than changed. A creator who answered, for example TENTATIVE, keeps
      // the answer.
      if (attendee.getIdentityId() != creatorIdentityId
          || (attendee.getResponse() != null && attendee.getResponse() != NEEDS_ACTION)) {
        return attendee;
      }
      EventAttendee accepted = attendee.clone();
      accepted.setResponse(ACCEPTED);
      return accepted;
    }).toList();
  }

  private Event getStoredEvent(long eventId) throws ObjectNotFoundException {
    Event event = agendaEventStorage.getEventById(eventId);
    if (event == null) {
      throw new ObjectNotFoundException("Event " + eventId + " does not exist");
    }
    return event;
  }

  private DecideSteps decideSteps() {
    // A new instance is built on the event storage for each write.
    return new DecideSteps(agendaEventStorage);
  }

  /**
   * Gives an event its zone, that of its start when it has none, and starts an all-day event at
   * the beginning of its day in that zone.
   */
  static void normalize(Event event) {
    // A null zone takes the zone of the start.
    if (event.getTimeZoneId() == null && event.getStart() != null) {
      event.setTimeZoneId(event.getStart().getZone());
    }
    // For example, an all-day start at 15:40 becomes 00:00 of the same local day in the event
    // zone. The end keeps its local time and takes that zone, or equals the new start when it is
    // null.
    if (event.isAllDay() && event.getStart() != null) {
      ZoneId zone = event.getTimeZoneId();
      event.setStart(event.getStart().toLocalDate().atStartOfDay(zone));
      event.setEnd(event.getEnd() == null ? event.getStart() : event.getEnd().withZoneSameLocal(zone));
    }
  }

  private static Event inZone(Event event, ZoneId zone) {
    // All-day events, and events with a null zone or start, are returned as they are without a
    // copy. Otherwise a copy shows the same instants in the zone, for example 09:00 UTC as 10:00
    // in a UTC+1 zone.
    if (event == null || zone == null || event.isAllDay() || event.getStart() == null) {
      return event;
    }
    Event inZone = event.clone();
    inZone.setStart(event.getStart().withZoneSameInstant(zone));
    inZone.setEnd(event.getEnd() == null ? null : event.getEnd().withZoneSameInstant(zone));
    return inZone;
  }

  private static boolean isSeries(Event event) {
    // The parentId check keeps any event with a parent from counting as a series, even if it
    // carries a rule.
    return event.getRecurrence() != null && event.getParentId() == 0;
  }

  private static boolean sameInstant(ZonedDateTime date, ZonedDateTime other) {
    // Two nulls count as the same; null and a date do not.
    return date == null ? other == null : other != null && date.isEqual(other);
  }

  private static ZonedDateTime now() {
    // Every time this service writes is in UTC.
    return ZonedDateTime.now(ZoneOffset.UTC);
  }

}
