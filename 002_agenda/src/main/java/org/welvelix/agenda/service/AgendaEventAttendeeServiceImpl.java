package org.welvelix.agenda.service;

import static org.welvelix.agenda.constant.EventAttendeeResponse.ACCEPTED;
import static org.welvelix.agenda.constant.EventAttendeeResponse.NEEDS_ACTION;
import static org.welvelix.agenda.constant.EventAttendeeResponse.WAITING;

import java.text.Collator;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import org.welvelix.agenda.constant.AgendaEventModificationType;
import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.model.AgendaEventModification;
import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeeList;
import org.welvelix.agenda.model.EventAttendeePromotion;
import org.welvelix.agenda.model.EventAttendeesExport;
import org.welvelix.agenda.model.EventResponseOutcome;
import org.welvelix.agenda.model.EventSeatCounts;
import org.welvelix.agenda.storage.AgendaEventAttendeeStorage;
import org.welvelix.agenda.storage.AgendaEventStorage;
import org.welvelix.agenda.util.AttendeesCsv;
import org.welvelix.agenda.util.DecideContext;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.agenda.util.Utils;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.command.NotificationExecutor;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.commons.notification.impl.NotificationContextImpl;
import org.welvelix.commons.utils.ListAccess;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.Query;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.services.resources.ResourceBundleService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.web.security.codec.CodecInitializer;

public class AgendaEventAttendeeServiceImpl implements AgendaEventAttendeeService {

  public static final String               RESPONSE_SAVED    = "exo.agenda.event.responseSaved";

  public static final String               RESPONSE_SENT     = "exo.agenda.event.responseSent";

  public static final String               ATTENDEE_PROMOTED = "exo.agenda.event.attendee.promoted";

  public static final String               CAPACITY_REACHED  = "exo.agenda.event.capacity.reached";

  /** The order of the waiting list: the attendee waiting the longest first. */
  private static final Comparator<EventAttendee> WAITING_ORDER =
                                                               Comparator.comparing(EventAttendee::getResponseDate,
                                                                                    Comparator.nullsFirst(Comparator.naturalOrder()))
                                                                         .thenComparingLong(EventAttendee::getId);

  /** An e-mail address as typed: one '@' between two non-empty parts, with no space nor '*'. */
  private static final Pattern             EMAIL_ADDRESS     = Pattern.compile("[^@\\s*]+@[^@\\s*]+");

  private static final String              EMAIL_PROPERTY    = "email";

  private final AgendaEventAttendeeStorage attendeeStorage;

  private final AgendaEventStorage         eventStorage;

  private final AgendaCalendarService      calendarService;

  private final ListenerService            listenerService;

  private final IdentityManager            identityManager;

  private final SpaceService               spaceService;

  private final DecideSteps                decideSteps;

  public AgendaEventAttendeeServiceImpl(AgendaEventAttendeeStorage attendeeStorage,
                                        AgendaEventStorage eventStorage,
                                        AgendaCalendarService calendarService,
                                        ListenerService listenerService,
                                        IdentityManager identityManager,
                                        SpaceService spaceService,
                                        CodecInitializer codecInitializer) {
    this.attendeeStorage = attendeeStorage;
    this.eventStorage = eventStorage;
    this.calendarService = calendarService;
    this.listenerService = listenerService;
    this.identityManager = identityManager;
    this.spaceService = spaceService;
    this.decideSteps = new DecideSteps(eventStorage);
  }

  @Override
  public EventAttendeeList getEventAttendees(long eventId) {
    return attendeeStorage.getEventAttendees(eventId);
  }

  @Override
  public void saveEventAttendees(Event event,
                                 List<EventAttendee> attendees,
                                 long userIdentityId,
                                 boolean sendInvitations,
                                 boolean resetResponses,
                                 AgendaEventModification modification) {
    decideSteps.decide(DecideSteps.targetOf(event), () -> {
      Event locked = eventStorage.getEventById(event.getId());
      if (locked == null) {
        throw new IllegalArgumentException("Event " + event.getId() + " does not exist");
      }
      saveAttendees(locked, attendees == null ? List.of() : attendees, resetResponses);
      if (sendInvitations) {
        sendInvitations(locked, attendees, modification);
      }
      return null;
    });
  }

  @Override
  public void sendEventResponse(long eventId, long identityId, EventAttendeeResponse response) throws IllegalAccessException,
                                                                                               ObjectNotFoundException {
    sendEventResponse(eventId, null, identityId, response, true);
  }

  @Override
  public EventResponseOutcome sendEventResponse(long eventId,
                                                ZonedDateTime occurrenceId,
                                                long identityId,
                                                EventAttendeeResponse response,
                                                boolean sendResponse) throws IllegalAccessException, ObjectNotFoundException {
    Event event = getStoredEvent(eventId);
    return decideSteps.decide(DecideSteps.targetOf(event), () -> {
      Event locked = lockedEvent(event);
      if (occurrenceId != null && isSeries(locked)) {
        return answerDate(locked, occurrenceId, identityId, response, sendResponse);
      }
      return answer(locked, null, identityId, response, sendResponse);
    }, IllegalAccessException.class, ObjectNotFoundException.class);
  }

  @Override
  public EventResponseOutcome sendUpcomingEventResponse(long eventId,
                                                        ZonedDateTime fromOccurrenceId,
                                                        long identityId,
                                                        EventAttendeeResponse response) throws IllegalAccessException,
                                                                                        ObjectNotFoundException {
    return sendUpcomingEventResponse(eventId, fromOccurrenceId, identityId, response, true);
  }

  @Override
  public EventResponseOutcome sendUpcomingEventResponse(long eventId,
                                                        ZonedDateTime fromOccurrenceId,
                                                        long identityId,
                                                        EventAttendeeResponse response,
                                                        boolean sendResponse) throws IllegalAccessException,
                                                                              ObjectNotFoundException {
    Event event = getStoredEvent(eventId);
    return decideSteps.decide(DecideSteps.targetOf(event),
                              () -> answer(lockedEvent(event), fromOccurrenceId, identityId, response, sendResponse),
                              IllegalAccessException.class,
                              ObjectNotFoundException.class);
  }

  @Override
  public EventSeatCounts getSeatCounts(long eventId, ZonedDateTime occurrenceId, long identityId) {
    Event event = eventStorage.getEventById(eventId);
    if (event == null) {
      throw new IllegalArgumentException("Event " + eventId + " does not exist");
    }
    List<EventAttendee> rows = attendeesAt(event, occurrenceId).rows();
    List<EventAttendee> waiting = rows.stream().filter(row -> row.getResponse() == WAITING).sorted(WAITING_ORDER).toList();
    Integer position = null;
    for (int i = 0; i < waiting.size() && position == null; i++) {
      if (waiting.get(i).getIdentityId() == identityId) {
        position = i + 1;
      }
    }
    return new EventSeatCounts((int) rows.stream().filter(row -> row.getResponse() == ACCEPTED).count(),
                               waiting.size(),
                               position);
  }

  @Override
  public List<EventAttendee> getDateAttendees(Event event) {
    if (event.getId() == 0) {
      return new EventAttendeeList(rows(event.getParentId())).getEventAttendees(event.getOccurrence().getId());
    }
    ZonedDateTime date = isSeries(event) ? nextDateId(event) : null;
    Event dateRow = date == null ? null
                                 : Utils.findDateRow(event, eventStorage.getExceptionalOccurrences(event.getId()), date);
    return dateRow == null ? getSeriesAttendees(event.getId()) : rows(dateRow.getId());
  }

  @Override
  public EventAttendeeResponse getSeriesResponse(long eventId, long identityId) {
    Event event = eventStorage.getEventById(eventId);
    EventAttendee attendee = event == null ? null
                                           : new EventAttendeeList(getDateAttendees(event)).getEventAttendee(identityId,
                                                                                                             null);
    return attendee == null ? null : attendee.getResponse();
  }

  @Override
  public List<EventAttendee> getSeriesAttendees(long eventId) {
    Event event = eventStorage.getEventById(eventId);
    ZonedDateTime date = event != null && isSeries(event) ? nextDateId(event) : null;
    Map<Long, EventAttendee> attendees = new LinkedHashMap<>();
    for (EventAttendee row : rows(eventId)) {
      if (SeatRule.coversDate(row, date)) {
        attendees.put(row.getIdentityId(), row);
      } else {
        EventAttendee unanswered = row.clone();
        unanswered.setResponse(NEEDS_ACTION);
        unanswered.setResponseDate(null);
        attendees.putIfAbsent(row.getIdentityId(), unanswered);
      }
    }
    return new ArrayList<>(attendees.values());
  }

  @Override
  public void resetEventResponses(long eventId, Set<Long> keptIdentityIds) {
    Event event = eventStorage.getEventById(eventId);
    if (event == null) {
      throw new IllegalArgumentException("Event " + eventId + " does not exist");
    }
    decideSteps.decide(DecideSteps.targetOf(event), () -> {
      Event locked = eventStorage.getEventById(eventId);
      resetResponses(locked, keptIdentityIds);
      return null;
    });
  }

  @Override
  public void sendInvitations(Event event, List<EventAttendee> attendees, AgendaEventModification modification) {
    sendInvitations(event, attendees, null, modification);
  }

  /**
   * Invites attendees to an event, once the running decide step is committed if any.
   *
   * @param alreadyInvited the users who had the invitation already, who are not invited again;
   *          null for none
   * @see #sendInvitations(Event, List, AgendaEventModification)
   */
  public void sendInvitations(Event event,
                              List<EventAttendee> attendees,
                              Set<String> alreadyInvited,
                              AgendaEventModification modification) {
    DecideContext.queue(() -> notifyInvitations(event, attendees, alreadyInvited, modification));
  }

  @Override
  public boolean isEventAttendee(long eventId, long identityId) {
    return rows(eventId).stream().anyMatch(row -> row.getIdentityId() == identityId);
  }

  @Override
  public EventAttendeesExport exportEventAttendees(long eventId,
                                                   ZonedDateTime occurrenceId,
                                                   long identityId,
                                                   Locale locale,
                                                   ZoneId userZone) throws ObjectNotFoundException, IllegalAccessException {
    return exportEventAttendees(eventId, occurrenceId, identityId, locale, LocalDate.now(userZone));
  }

  /**
   * @param exportDay the day the file is named after
   * @see #exportEventAttendees(long, ZonedDateTime, long, Locale, ZoneId)
   */
  public EventAttendeesExport exportEventAttendees(long eventId,
                                                   ZonedDateTime occurrenceId,
                                                   long identityId,
                                                   Locale locale,
                                                   LocalDate exportDay) throws ObjectNotFoundException, IllegalAccessException {
    Event event = getStoredEvent(eventId);
    if (event.getStatus() == EventStatus.TENTATIVE) {
      throw new IllegalArgumentException("agenda.export.datePoll");
    }
    DateAttendees served = attendeesAt(event, occurrenceId);
    Event row = served.event();
    if (row.getStatus() == EventStatus.CANCELLED) {
      throw new ObjectNotFoundException("Event " + eventId + " is cancelled at that date");
    }
    if (!canUpdateEvent(row, identityId)
        && !(row.isAllowAttendeeToUpdate() && served.rows().stream().anyMatch(attendee -> attendee.getIdentityId() == identityId))) {
      throw new IllegalAccessException("User " + identityId + " may not export the attendees of event " + eventId);
    }
    ProfilePropertySetting emailSetting = getEmailSetting();
    boolean emailShown = isShown(emailSetting);
    List<List<String>> lines = new ArrayList<>();
    lines.add(cells(emailShown,
                    exportLabel(locale, "agenda.export.header.name"),
                    exportLabel(locale, "agenda.export.header.email"),
                    exportLabel(locale, "agenda.export.header.answer")));
    List<ExportLine> creator = new ArrayList<>();
    List<ExportLine> answered = new ArrayList<>();
    List<ExportLine> waiting = new ArrayList<>();
    for (EventAttendee attendee : served.rows()) {
      Identity identity = identityManager.getIdentity(String.valueOf(attendee.getIdentityId()));
      if (identity == null) {
        continue;
      }
      ExportLine line = exportLine(identity, attendee, emailSetting, locale);
      if (attendee.getIdentityId() == row.getCreatorId()) {
        creator.add(line);
      } else {
        (attendee.getResponse() == WAITING ? waiting : answered).add(line);
      }
    }
    Collator collator = Collator.getInstance(locale);
    answered.sort(Comparator.comparing(ExportLine::name, collator));
    waiting.sort(Comparator.comparing(ExportLine::attendee, WAITING_ORDER));
    for (List<ExportLine> part : List.of(creator, answered, waiting)) {
      part.forEach(line -> lines.add(cells(emailShown, line.name(), line.email(), line.answer())));
    }
    return new EventAttendeesExport(AttendeesCsv.fileName(exportDay, row.getSummary()), AttendeesCsv.write(lines));
  }

  @Override
  public Identity getUserIdentityByEmail(String email, long callerIdentityId) {
    String address = StringUtils.trim(email);
    if (address == null || !EMAIL_ADDRESS.matcher(address).matches()) {
      return null;
    }
    Identity caller = identityManager.getIdentity(callerIdentityId);
    if (caller == null || caller.isExternal()) {
      return null;
    }
    ProfilePropertySetting emailSetting = getEmailSetting();
    if (!isShown(emailSetting)) {
      return null;
    }
    List<User> owners = findUsersByEmail(address.toLowerCase(Locale.ROOT));
    if (owners.size() != 1) {
      return null;
    }
    Identity owner = identityManager.getOrCreateUserIdentity(owners.get(0).getUserName());
    return owner == null || isHidden(owner, emailSetting) ? null : owner;
  }

  /**
   * @return the label of the key in the locale, the key itself when no bundle holds it
   */
  protected String exportLabel(Locale locale, String key) {
    ResourceBundleService resourceBundleService = ExoContainerContext.getService(ResourceBundleService.class);
    String label = resourceBundleService == null ? null : resourceBundleService.getSharedString(key, locale);
    return label == null ? key : label;
  }

  /**
   * Gives the seats freed on an event to its waiting list, the attendee waiting the longest first.
   * Nothing happens when the event is gone.
   *
   * @param eventId an event, a series or a date of a series
   */
  public void promoteWaitingAttendees(long eventId) {
    List<EventAttendee> waiting = attendeeStorage.getWaitingAttendees(eventId);
    if (waiting.isEmpty()) {
      return;
    }
    Event event = eventStorage.getEventById(eventId);
    if (event == null) {
      return;
    }
    if (isSeries(event)) {
      promoteOnSeries(event, waiting);
    } else {
      promoteOnPool(event, waiting);
    }
  }

  /**
   * Has the notification plugin of events invite the attendees, but the users already invited.
   */
  protected void notifyInvitations(Event event,
                                   List<EventAttendee> attendees,
                                   Set<String> alreadyInvited,
                                   AgendaEventModification modification) {
    boolean added = modification == null || modification.hasModification(AgendaEventModificationType.ADDED);
    NotificationContext ctx = NotificationContextImpl.cloneInstance();
    ctx.append(NotificationUtils.EVENT_AGENDA, event);
    ctx.append(NotificationUtils.EVENT_ATTENDEE, attendees);
    if (alreadyInvited != null) {
      ctx.append(NotificationUtils.EVENT_ALREADY_INVITED, alreadyInvited);
    }
    ctx.append(NotificationUtils.EVENT_MODIFICATION_TYPE,
               (added ? AgendaEventModificationType.ADDED : AgendaEventModificationType.UPDATED).name());
    NotificationExecutor executor = ctx.getNotificationExecutor();
    if (executor != null) {
      executor.with(ctx.makeCommand(NotificationUtils.EVENT_ADDED_KEY)).execute(ctx);
    }
  }

  private EventResponseOutcome answer(Event event,
                                      ZonedDateTime from,
                                      long identityId,
                                      EventAttendeeResponse response,
                                      boolean sendResponse) throws IllegalAccessException, ObjectNotFoundException {
    if (isSeries(event)) {
      return answerSeries(event, from, identityId, response, sendResponse, true);
    }
    Answer answer = answerPool(event, identityId, response);
    signalAnswer(answer, sendResponse);
    afterSeatsChanged(event);
    return new EventResponseOutcome(answer.after().getResponse(),
                                    answer.after().getResponse() == WAITING && event.getOccurrence() != null ? event.getOccurrence()
                                                                                                                      .getId()
                                                                                                             : null);
  }

  private EventResponseOutcome answerDate(Event series,
                                          ZonedDateTime occurrenceId,
                                          long identityId,
                                          EventAttendeeResponse response,
                                          boolean sendResponse) throws IllegalAccessException, ObjectNotFoundException {
    Event dateRow = Utils.findDateRow(series, eventStorage.getExceptionalOccurrences(series.getId()), occurrenceId);
    if (dateRow == null) {
      dateRow = ExoContainerContext.getService(AgendaEventService.class)
                                   .saveEventExceptionalOccurrence(series.getId(), occurrenceId);
    }
    return answer(dateRow, null, identityId, response, sendResponse);
  }

  /**
   * Answers every date of a series from a date on: the dates it stores on their own rows are
   * answered there, the others on the series rows of the attendee, cut where the seats decide
   * differently.
   */
  private EventResponseOutcome answerSeries(Event series,
                                            ZonedDateTime from,
                                            long identityId,
                                            EventAttendeeResponse response,
                                            boolean sendResponse,
                                            boolean signal) throws IllegalAccessException {
    List<EventAttendee> rows = rows(series.getId());
    List<EventAttendee> own = ownRows(rows, identityId);
    if (own.isEmpty() && !mayAnswerUninvited(series, identityId)) {
      throw new IllegalAccessException("Identity " + identityId + " may not answer event " + series.getId());
    }
    ZonedDateTime now = now();
    List<Event> dateRows = eventStorage.getExceptionalOccurrences(series.getId());
    List<SeatPiece> pieces = answerPieces(series, dateRows, rows, own, from, identityId, response);
    List<EventAttendee> written = new ArrayList<>(keptBefore(own, from));
    for (SeatPiece piece : pieces) {
      written.add(new EventAttendee(0,
                                    series.getId(),
                                    identityId,
                                    piece.from(),
                                    piece.until(),
                                    piece.response(),
                                    SeatRule.pieceResponseDate(piece, own, () -> firstDateId(series), now)));
    }
    List<EventAttendee> saved = writeRows(series.getId(), own, written);
    EventAttendee reported = saved.get(saved.size() - pieces.size());

    List<Answer> dateAnswers = new ArrayList<>();
    for (Event dateRow : dateRows) {
      if ((from == null || !dateRow.getOccurrence().getId().isBefore(from))
          && (!ownRows(rows(dateRow.getId()), identityId).isEmpty() || mayAnswerUninvited(dateRow, identityId))) {
        dateAnswers.add(answerPool(dateRow, identityId, response));
      }
    }
    if (signal) {
      signalAnswer(new Answer(own.isEmpty() ? null : own.get(0), reported), sendResponse);
    }
    afterSeatsChanged(series);
    dateRows.forEach(this::afterSeatsChanged);
    return seriesOutcome(series, dateRows, saved, dateAnswers, from, now);
  }

  private List<SeatPiece> answerPieces(Event series,
                                       List<Event> dateRows,
                                       List<EventAttendee> rows,
                                       List<EventAttendee> own,
                                       ZonedDateTime from,
                                       long identityId,
                                       EventAttendeeResponse response) {
    int limit = capacity(series);
    EventAttendeeResponse unlimited = SeatRule.decide(response, null, 0, 0);
    if (limit == 0 || (response != ACCEPTED && response != WAITING)) {
      return List.of(new SeatPiece(from, null, unlimited, null));
    }
    List<SeatStretch> stretches = SeatRule.stretches(rows, from, null);
    Map<SeatStretch, ZonedDateTime> countedDates = countedDates(series, dateRows, stretches);
    return SeatRule.pieces(stretches,
                           countedDates::get,
                           date -> SeatRule.decide(response,
                                                   heldAt(own, date),
                                                   limit,
                                                   (int) SeatRule.acceptedAt(rows, date, identityId)),
                           stretch -> SeatRule.holdsSeatOver(own, stretch),
                           unlimited);
  }

  private EventResponseOutcome seriesOutcome(Event series,
                                             List<Event> dateRows,
                                             List<EventAttendee> saved,
                                             List<Answer> dateAnswers,
                                             ZonedDateTime from,
                                             ZonedDateTime now) {
    EventAttendeeList savedRows = new EventAttendeeList(saved);
    Event next = Utils.findDate(series, from, null, date -> date.getEnd().isAfter(now));
    EventAttendeeResponse response = null;
    if (next != null) {
      Event dateRow = Utils.findDateRow(series, dateRows, next.getOccurrence().getId());
      Answer dateAnswer = dateRow == null ? null
                                          : dateAnswers.stream()
                                                       .filter(answer -> answer.after().getEventId() == dateRow.getId())
                                                       .findFirst()
                                                       .orElse(null);
      EventAttendee row = dateAnswer == null ? savedRows.getEventAttendees(next.getOccurrence().getId())
                                                        .stream()
                                                        .findFirst()
                                                        .orElse(null)
                                             : dateAnswer.after();
      response = row == null ? null : row.getResponse();
    }
    if (response == null) {
      response = saved.get(saved.size() - 1).getResponse();
    }
    ZonedDateTime firstWaiting = null;
    for (EventAttendee row : saved) {
      if (row.getResponse() == WAITING) {
        Event date = Utils.findDate(series,
                                    row.getFromOccurrenceId(),
                                    row.getUntilOccurrenceId(),
                                    candidate -> isCounted(series, dateRows, candidate, now));
        firstWaiting = earliest(firstWaiting, date == null ? null : date.getOccurrence().getId());
      }
    }
    for (Answer answer : dateAnswers) {
      if (answer.after().getResponse() == WAITING) {
        Event dateRow = dateRows.stream().filter(row -> row.getId() == answer.after().getEventId()).findFirst().orElseThrow();
        firstWaiting = earliest(firstWaiting, dateRow.getOccurrence().getId());
      }
    }
    return new EventResponseOutcome(response, firstWaiting);
  }

  /**
   * Answers an event of a single pool of seats, a single event or the row of a date: the rows of
   * the attendee become one.
   */
  private Answer answerPool(Event pool, long identityId, EventAttendeeResponse response) throws IllegalAccessException {
    List<EventAttendee> rows = rows(pool.getId());
    List<EventAttendee> own = ownRows(rows, identityId);
    if (own.isEmpty() && !mayAnswerUninvited(pool, identityId)) {
      throw new IllegalAccessException("Identity " + identityId + " may not answer event " + pool.getId());
    }
    EventAttendeeResponse decided = SeatRule.decide(response,
                                                    heldAt(own, null),
                                                    capacity(pool),
                                                    (int) SeatRule.acceptedAt(rows, null, identityId));
    ZonedDateTime now = now();
    ZonedDateTime responseDate = own.isEmpty() ? now
                                               : SeatRule.pieceResponseDate(new SeatPiece(null, null, decided, null),
                                                                            own,
                                                                            () -> dateId(pool),
                                                                            now);
    EventAttendee before = own.isEmpty() ? null : own.get(0);
    // the row of a date keeps the range of the series row it was copied from
    EventAttendee answered = new EventAttendee(0,
                                               pool.getId(),
                                               identityId,
                                               before == null ? null : before.getFromOccurrenceId(),
                                               before == null ? null : before.getUntilOccurrenceId(),
                                               decided,
                                               responseDate);
    List<EventAttendee> saved = writeRows(pool.getId(), own, List.of(answered));
    return new Answer(before, saved.get(0));
  }

  private void saveAttendees(Event event, List<EventAttendee> attendees, boolean reset) {
    Set<Long> listed = new HashSet<>();
    attendees.forEach(attendee -> listed.add(attendee.getIdentityId()));
    List<Event> dateRows = isSeries(event) ? eventStorage.getExceptionalOccurrences(event.getId()) : List.of();
    Set<Long> present = new HashSet<>();
    Set<Long> removed = new HashSet<>();
    for (EventAttendee row : rows(event.getId())) {
      if (listed.contains(row.getIdentityId())) {
        present.add(row.getIdentityId());
      } else {
        removed.add(row.getIdentityId());
        attendeeStorage.removeEventAttendee(row.getId());
      }
    }
    // An attendee removed from a series leaves its dates too.
    for (Event dateRow : dateRows) {
      rows(dateRow.getId()).stream()
                           .filter(row -> removed.contains(row.getIdentityId()))
                           .forEach(row -> attendeeStorage.removeEventAttendee(row.getId()));
    }
    if (reset) {
      resetResponses(event, Set.of());
    } else {
      withDateRows(event, dateRows).forEach(pool -> promoteWaitingAttendees(pool.getId()));
    }
    for (EventAttendee attendee : attendees) {
      if (!present.add(attendee.getIdentityId())) {
        continue;
      }
      EventAttendeeResponse response = attendee.getResponse() == null || reset ? NEEDS_ACTION : attendee.getResponse();
      attendeeStorage.saveEventAttendee(new EventAttendee(0,
                                                          event.getId(),
                                                          attendee.getIdentityId(),
                                                          attendee.getFromOccurrenceId(),
                                                          attendee.getUntilOccurrenceId(),
                                                          NEEDS_ACTION,
                                                          null),
                                        event.getId());
      if (response != NEEDS_ACTION) {
        answerAdded(event, attendee.getIdentityId(), response);
      }
    }
    markIfFull(event);
  }

  /**
   * Answers for an attendee the save has just added, whose row it holds.
   */
  private void answerAdded(Event event, long identityId, EventAttendeeResponse response) {
    try {
      if (isSeries(event)) {
        answerSeries(event, null, identityId, response, false, false);
      } else {
        answerPool(event, identityId, response);
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException("The row of attendee " + identityId + " was just added", e);
    }
  }

  private void resetResponses(Event event, Set<Long> keptIdentityIds) {
    List<Event> dateRows = isSeries(event) ? eventStorage.getExceptionalOccurrences(event.getId()) : List.of();
    for (Event pool : withDateRows(event, dateRows)) {
      for (EventAttendee row : rows(pool.getId())) {
        if (!keptIdentityIds.contains(row.getIdentityId()) && row.getResponse() != NEEDS_ACTION) {
          EventAttendee reset = row.clone();
          reset.setResponse(NEEDS_ACTION);
          reset.setResponseDate(null);
          EventAttendee saved = attendeeStorage.saveEventAttendee(reset, pool.getId());
          signal(RESPONSE_SAVED, row, saved);
        }
      }
      if (pool.getCapacityReachedDate() != null) {
        eventStorage.saveCapacityReachedDate(pool.getId(), null);
      }
    }
  }

  private void afterSeatsChanged(Event event) {
    promoteWaitingAttendees(event.getId());
    markIfFull(event);
  }

  private void promoteOnPool(Event pool, List<EventAttendee> waiting) {
    int limit = capacity(pool);
    int accepted = (int) SeatRule.acceptedAt(rows(pool.getId()), null, 0);
    for (EventAttendee row : waiting) {
      if (limit > 0 && accepted >= limit) {
        return;
      }
      EventAttendee promoted = row.clone();
      promoted.setResponse(ACCEPTED);
      promoted.setResponseDate(now());
      promoted = attendeeStorage.saveEventAttendee(promoted, pool.getId());
      accepted++;
      long seriesId = pool.getParentId() == 0 ? pool.getId() : pool.getParentId();
      reportPromotion(seriesId, new Promotion(row, promoted, pool.getOccurrence() == null ? null : dateId(pool), 1, false));
    }
  }

  /**
   * Gives the seats freed on the dates of a series that have no row of their own: each waiting row
   * is cut where a date gets a seat, the dates getting one being accepted from now.
   */
  private void promoteOnSeries(Event series, List<EventAttendee> waiting) {
    int limit = capacity(series);
    List<Event> dateRows = eventStorage.getExceptionalOccurrences(series.getId());
    List<EventAttendee> rows = new ArrayList<>(rows(series.getId()));
    ZonedDateTime now = now();
    for (EventAttendee row : waiting) {
      List<SeatStretch> stretches = SeatRule.stretches(rows, row.getFromOccurrenceId(), row.getUntilOccurrenceId());
      Map<SeatStretch, ZonedDateTime> countedDates = countedDates(series, dateRows, stretches);
      List<SeatPiece> pieces = SeatRule.pieces(stretches,
                                               countedDates::get,
                                               date -> limit == 0 || SeatRule.acceptedAt(rows, date, 0) < limit ? ACCEPTED
                                                                                                                : WAITING,
                                               stretch -> false,
                                               WAITING);
      List<SeatPiece> promotedPieces = pieces.stream().filter(piece -> piece.response() == ACCEPTED).toList();
      if (promotedPieces.isEmpty()) {
        continue;
      }
      List<EventAttendee> written = pieces.stream()
                                          .map(piece -> new EventAttendee(0,
                                                                          series.getId(),
                                                                          row.getIdentityId(),
                                                                          piece.from(),
                                                                          piece.until(),
                                                                          piece.response(),
                                                                          piece.response() == ACCEPTED ? now
                                                                                                       : row.getResponseDate()))
                                          .toList();
      List<EventAttendee> saved = writeRows(series.getId(), List.of(row), written);
      rows.remove(row);
      rows.addAll(saved);
      SeatPiece first = promotedPieces.get(0);
      boolean openEnded = promotedPieces.get(promotedPieces.size() - 1).until() == null && hasNoEnd(series);
      int dates = openEnded ? 1 : promotedPieces.stream().mapToInt(piece -> countDates(series, dateRows, piece, now)).sum();
      EventAttendee promoted = saved.get(pieces.indexOf(first));
      reportPromotion(series.getId(), new Promotion(row, promoted, first.countedDate(), dates, openEnded));
    }
  }

  /**
   * Gives the seats free on an event to its waiting list, then marks it full, without telling it,
   * when a date is.
   *
   * @param eventId an event, a series or a date of a series
   */
  void seatWaitingList(long eventId) {
    promoteWaitingAttendees(eventId);
    Event event = eventStorage.getEventById(eventId);
    if (event != null) {
      markIfFull(event, false);
    }
  }

  private void markIfFull(Event event) {
    markIfFull(event, true);
  }

  private void markIfFull(Event event, boolean signal) {
    Event stored = eventStorage.getEventById(event.getId());
    int limit = capacity(stored);
    if (limit == 0 || stored.getCapacityReachedDate() != null) {
      return;
    }
    List<EventAttendee> rows = rows(stored.getId());
    ZonedDateTime filledDate = null;
    if (isSeries(stored)) {
      List<Event> dateRows = eventStorage.getExceptionalOccurrences(stored.getId());
      List<SeatStretch> stretches = SeatRule.stretches(rows, null, null);
      Map<SeatStretch, ZonedDateTime> countedDates = countedDates(stored, dateRows, stretches);
      for (SeatStretch stretch : stretches) {
        ZonedDateTime date = countedDates.get(stretch);
        if (date != null && SeatRule.acceptedAt(rows, date, 0) >= limit) {
          filledDate = earliest(filledDate, date);
        }
      }
      if (filledDate == null) {
        return;
      }
    } else if (SeatRule.acceptedAt(rows, null, 0) < limit) {
      return;
    }
    ZonedDateTime now = now();
    eventStorage.saveCapacityReachedDate(stored.getId(), now);
    long reportedId = stored.getId();
    if (stored.getParentId() != 0) {
      filledDate = dateId(stored);
      Event series = eventStorage.getEventById(stored.getParentId());
      if (series != null && capacity(series) == limit) {
        reportedId = series.getId();
        if (series.getCapacityReachedDate() == null) {
          eventStorage.saveCapacityReachedDate(series.getId(), now);
        }
      }
    }
    if (signal) {
      signal(CAPACITY_REACHED, reportedId, filledDate);
    }
  }

  /**
   * Queues one promotion signal for an attendee per step, whatever the rows promoted: it tells the
   * first date promoted and the number of the others.
   */
  private void reportPromotion(long seriesId, Promotion promotion) {
    DecideContext.queueMerged(ATTENDEE_PROMOTED + ":" + seriesId + ":" + promotion.after().getIdentityId(),
                              promotion,
                              promotions -> {
                                Promotion first = promotions.stream()
                                                            .min(Comparator.comparing(Promotion::date,
                                                                                      Comparator.nullsFirst(Comparator.naturalOrder())))
                                                            .orElseThrow();
                                boolean openEnded = promotions.stream().anyMatch(Promotion::openEnded);
                                int otherDates = openEnded ? 0 : promotions.stream().mapToInt(Promotion::dates).sum() - 1;
                                EventAttendee attendee = first.after().clone();
                                if (first.date() != null && attendee.getFromOccurrenceId() == null) {
                                  attendee.setFromOccurrenceId(first.date());
                                }
                                listenerService.broadcast(ATTENDEE_PROMOTED,
                                                          first.before(),
                                                          new EventAttendeePromotion(attendee, otherDates, openEnded));
                                listenerService.broadcast(RESPONSE_SAVED, first.before(), first.after());
                              });
  }

  private void signalAnswer(Answer answer, boolean sendResponse) {
    signal(RESPONSE_SAVED, answer.before(), answer.after());
    if (sendResponse) {
      signal(RESPONSE_SENT, answer.before(), answer.after());
    }
  }

  private void signal(String eventName, Object source, Object data) {
    DecideContext.queue(() -> listenerService.broadcast(eventName, source, data));
  }

  /**
   * Writes the new rows of an attendee over the old ones: a new row takes the id of an old row
   * starting at the same date, else of an old row left, and the old rows left are removed.
   */
  private List<EventAttendee> writeRows(long eventId, List<EventAttendee> oldRows, List<EventAttendee> newRows) {
    List<EventAttendee> unused = new ArrayList<>(oldRows);
    newRows.stream().filter(row -> row.getId() != 0).forEach(row -> unused.removeIf(old -> old.getId() == row.getId()));
    List<EventAttendee> saved = new ArrayList<>();
    for (EventAttendee row : newRows) {
      EventAttendee written = row.clone();
      if (written.getId() == 0 && !unused.isEmpty()) {
        EventAttendee old = unused.stream()
                                  .filter(candidate -> sameInstant(candidate.getFromOccurrenceId(), row.getFromOccurrenceId()))
                                  .findFirst()
                                  .orElse(unused.get(0));
        unused.remove(old);
        written.setId(old.getId());
      }
      saved.add(attendeeStorage.saveEventAttendee(written, eventId));
    }
    unused.forEach(old -> attendeeStorage.removeEventAttendee(old.getId()));
    return saved;
  }

  /**
   * @return the rows of the attendee that lie before the date, cut at it
   */
  private List<EventAttendee> keptBefore(List<EventAttendee> own, ZonedDateTime from) {
    if (from == null) {
      return List.of();
    }
    List<EventAttendee> kept = new ArrayList<>();
    for (EventAttendee row : own) {
      if (row.getFromOccurrenceId() == null || row.getFromOccurrenceId().isBefore(from)) {
        EventAttendee before = row.clone();
        if (before.getUntilOccurrenceId() == null || before.getUntilOccurrenceId().isAfter(from)) {
          before.setUntilOccurrenceId(from);
        }
        kept.add(before);
      }
    }
    return kept;
  }

  private Map<SeatStretch, ZonedDateTime> countedDates(Event series, List<Event> dateRows, List<SeatStretch> stretches) {
    ZonedDateTime now = now();
    Map<SeatStretch, ZonedDateTime> countedDates = new HashMap<>();
    for (SeatStretch stretch : stretches) {
      Event date = Utils.findDate(series, stretch.from(), stretch.until(), candidate -> isCounted(series, dateRows, candidate, now));
      countedDates.put(stretch, date == null ? null : date.getOccurrence().getId());
    }
    return countedDates;
  }

  private int countDates(Event series, List<Event> dateRows, SeatPiece piece, ZonedDateTime now) {
    int[] count = { 0 };
    Utils.findDate(series, piece.from(), piece.until(), candidate -> {
      if (isCounted(series, dateRows, candidate, now)) {
        count[0]++;
      }
      return false;
    });
    return count[0];
  }

  /**
   * @return whether the seats of a date are decided on the series rows: it is not over and has no
   *         row of its own
   */
  private boolean isCounted(Event series, List<Event> dateRows, Event date, ZonedDateTime now) {
    return date.getEnd().isAfter(now) && Utils.findDateRow(series, dateRows, date.getOccurrence().getId()) == null;
  }

  private ZonedDateTime nextDateId(Event series) {
    ZonedDateTime now = now();
    Event next = Utils.findDate(series, null, null, date -> date.getEnd().isAfter(now));
    return next == null ? null : next.getOccurrence().getId();
  }

  private ZonedDateTime firstDateId(Event series) {
    Event first = Utils.findDate(series, null, null, date -> true);
    return first == null ? series.getStart() : first.getOccurrence().getId();
  }

  /**
   * @return the row serving the date of the event and the attendee rows that apply at it: a series
   *         is read at the date given, or at its next date, through the row of that date when it
   *         has one
   */
  private DateAttendees attendeesAt(Event event, ZonedDateTime occurrenceId) {
    List<EventAttendee> rows = rows(event.getId());
    if (!isSeries(event)) {
      return new DateAttendees(event, rows);
    }
    ZonedDateTime date = occurrenceId == null ? nextDateId(event) : occurrenceId;
    Event dateRow = date == null ? null : Utils.findDateRow(event, eventStorage.getExceptionalOccurrences(event.getId()), date);
    if (dateRow != null) {
      return new DateAttendees(dateRow, rows(dateRow.getId()));
    }
    if (date != null) {
      Event ruleDate = Utils.getRuleDate(event, date);
      rows = new EventAttendeeList(rows).getEventAttendees(ruleDate == null ? date : ruleDate.getOccurrence().getId());
    }
    return new DateAttendees(event, rows);
  }

  /**
   * @return whether the user created the event or may edit every event of its calendar
   */
  private boolean canUpdateEvent(Event event, long identityId) {
    if (event.getCreatorId() == identityId) {
      return true;
    }
    Calendar calendar = calendarService.getCalendarById(event.getCalendarId());
    return calendar != null && calendarService.canEditEvents(calendar, identityId);
  }

  private ExportLine exportLine(Identity identity, EventAttendee attendee, ProfilePropertySetting emailSetting, Locale locale) {
    String answer = exportLabel(locale, answerKey(attendee.getResponse()));
    if (NotificationUtils.GUEST_PROVIDER.equals(identity.getProviderId())) {
      return new ExportLine(attendee, identity.getRemoteId(), identity.getRemoteId(), answer);
    }
    if (NotificationUtils.SPACE_PROVIDER.equals(identity.getProviderId())) {
      Space space = spaceService.getSpaceByPrettyName(identity.getRemoteId());
      return new ExportLine(attendee, space == null ? identity.getRemoteId() : space.getDisplayName(), "", answer);
    }
    Profile profile = identityManager.getProfile(identity);
    String email = isHidden(identity, emailSetting) ? exportLabel(locale, "agenda.export.hidden")
                                                    : StringUtils.defaultString(profile.getEmail());
    return new ExportLine(attendee, profile.getFullName(), email, answer);
  }

  private static String answerKey(EventAttendeeResponse response) {
    return switch (response == null ? NEEDS_ACTION : response) {
    case ACCEPTED -> "agenda.export.answer.yes";
    case DECLINED -> "agenda.export.answer.no";
    case TENTATIVE -> "agenda.export.answer.maybe";
    case WAITING -> "agenda.export.answer.waitingList";
    default -> "agenda.export.answer.noAnswer";
    };
  }

  /**
   * @return the cells of a line of the export, without the e-mail one when the platform hides the
   *         addresses
   */
  private static List<String> cells(boolean emailShown, String name, String email, String answer) {
    return emailShown ? Arrays.asList(name, email, answer) : Arrays.asList(name, answer);
  }

  /**
   * @return the enabled users whose e-mail address is the one given, ignoring case
   * @throws IllegalStateException when the directory cannot be read, which tells neither the
   *           address nor the directory's message
   */
  private List<User> findUsersByEmail(String address) {
    Query query = new Query();
    query.setEmail(address);
    try {
      ListAccess<User> users = ExoContainerContext.getService(OrganizationService.class)
                                                  .getUserHandler()
                                                  .findUsersByQuery(query, UserStatus.ENABLED);
      int size = users == null ? 0 : users.getSize();
      if (size == 0) {
        return List.of();
      }
      return Arrays.stream(users.load(0, size)).filter(user -> user != null && address.equalsIgnoreCase(user.getEmail())).toList();
    } catch (Exception e) {
      throw new IllegalStateException("agenda.attendees.lookupFailed");
    }
  }

  private static ProfilePropertySetting getEmailSetting() {
    ProfilePropertyService profilePropertyService = ExoContainerContext.getService(ProfilePropertyService.class);
    return profilePropertyService == null ? null : profilePropertyService.getProfileSettingByName(EMAIL_PROPERTY);
  }

  /**
   * @return whether the platform shows the property to others
   */
  private static boolean isShown(ProfilePropertySetting setting) {
    return setting != null && setting.isActive() && setting.isVisible();
  }

  /**
   * @return whether the identity hides the property from others
   */
  private static boolean isHidden(Identity identity, ProfilePropertySetting setting) {
    return setting != null && ExoContainerContext.getService(ProfilePropertyService.class)
                                                 .getHiddenProfilePropertyIds(Long.parseLong(identity.getId()))
                                                 .contains(setting.getId());
  }

  private Event getStoredEvent(long eventId) throws ObjectNotFoundException {
    Event event = eventStorage.getEventById(eventId);
    if (event == null) {
      throw new ObjectNotFoundException("Event " + eventId + " does not exist");
    }
    return event;
  }

  /**
   * Reads the event under the lock of the running step. A date found under another series since it
   * was read is locked through that series too.
   */
  private Event lockedEvent(Event event) throws ObjectNotFoundException {
    Event locked = eventStorage.getEventById(event.getId());
    if (locked == null) {
      throw new ObjectNotFoundException("Event " + event.getId() + " does not exist");
    }
    if (locked.getParentId() != 0 && locked.getParentId() != event.getParentId()) {
      eventStorage.lockEvents(List.of(locked.getParentId()));
      DecideContext.current().addLockedEvent(locked.getParentId());
    }
    return locked;
  }

  private boolean mayAnswerUninvited(Event event, long identityId) {
    return Boolean.TRUE.equals(event.getOpen()) || event.getCreatorId() == identityId;
  }

  private List<EventAttendee> rows(long eventId) {
    return attendeeStorage.getEventAttendees(eventId).getEventAttendees();
  }

  private static List<Event> withDateRows(Event event, List<Event> dateRows) {
    List<Event> pools = new ArrayList<>();
    pools.add(event);
    pools.addAll(dateRows);
    return pools;
  }

  private static List<EventAttendee> ownRows(List<EventAttendee> rows, long identityId) {
    return rows.stream().filter(row -> row.getIdentityId() == identityId).toList();
  }

  /**
   * @return the answer holding a seat on the date, ACCEPTED over WAITING, null when none
   */
  private static EventAttendeeResponse heldAt(List<EventAttendee> own, ZonedDateTime date) {
    Set<EventAttendeeResponse> responses = new LinkedHashSet<>();
    own.stream().filter(row -> SeatRule.coversDate(row, date)).forEach(row -> responses.add(row.getResponse()));
    if (responses.contains(ACCEPTED)) {
      return ACCEPTED;
    }
    return responses.contains(WAITING) ? WAITING : null;
  }

  private static boolean isSeries(Event event) {
    return event.getRecurrence() != null && event.getParentId() == 0;
  }

  private static boolean hasNoEnd(Event series) {
    return series.getRecurrence().getUntil() == null && series.getRecurrence().getCount() <= 0;
  }

  private static int capacity(Event event) {
    return event.getCapacity() == null ? 0 : event.getCapacity();
  }

  private static ZonedDateTime dateId(Event event) {
    return event.getOccurrence() == null ? event.getStart() : event.getOccurrence().getId();
  }

  private static ZonedDateTime earliest(ZonedDateTime date, ZonedDateTime other) {
    if (date == null || other == null) {
      return date == null ? other : date;
    }
    return other.isBefore(date) ? other : date;
  }

  private static boolean sameInstant(ZonedDateTime date, ZonedDateTime other) {
    return date == null ? other == null : other != null && date.isEqual(other);
  }

  private static ZonedDateTime now() {
    return ZonedDateTime.now(ZoneOffset.UTC);
  }

  /**
   * A date of an event: the row serving it and the attendee rows that apply at it.
   */
  private record DateAttendees(Event event, List<EventAttendee> rows) {
  }

  /**
   * A line of the attendee export, with the row it is made of.
   */
  private record ExportLine(EventAttendee attendee, String name, String email, String answer) {
  }

  /**
   * An answer: the row of the attendee before it, null for none, and after it.
   */
  private record Answer(EventAttendee before, EventAttendee after) {
  }

  /**
   * A promotion of one row: the row before and after it, its first date, null for an event of no
   * series, and the number of its dates.
   */
  private record Promotion(EventAttendee before, EventAttendee after, ZonedDateTime date, int dates, boolean openEnded) {
  }

}
