/*
 * Manages the attendees of events and their answers, including seat limits, waiting lists, and the
 * rows that split one attendee's answer to a series over ranges of dates. Each write runs inside
 * decideSteps.decide on the event's lock target and reads the event again under that lock. An
 * answer goes through answerPool for a single pool of seats (a single event or the row of a date)
 * or through answerSeries for a series; waiting attendees are then promoted and pools that filled
 * are marked full. Listener signals and invitations are queued on DecideContext rather than sent
 * at once. The class also reads answers and seat counts at a date, exports attendees as CSV, and
 * finds a user by e-mail address.
 */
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

  /**
   * Broadcast with an attendee row before and after each change of answer, including resets and
   * promotions.
   */
  public static final String               RESPONSE_SAVED    = "exo.agenda.event.responseSaved";

  /**
   * Broadcast next to RESPONSE_SAVED, only when the caller asks for the answer to be sent.
   */
  public static final String               RESPONSE_SENT     = "exo.agenda.event.responseSent";

  /**
   * Broadcast once per attendee and series in a step, with the row before and an
   * EventAttendeePromotion.
   */
  public static final String               ATTENDEE_PROMOTED = "exo.agenda.event.attendee.promoted";

  /**
   * Broadcast with a pool id and the date it filled at, when the pool is first marked full and
   * telling is asked for.
   */
  public static final String               CAPACITY_REACHED  = "exo.agenda.event.capacity.reached";

  /** The order of the waiting list: the attendee waiting the longest first. */
  private static final Comparator<EventAttendee> WAITING_ORDER =
                                                               Comparator.comparing(EventAttendee::getResponseDate,
                                                                                    Comparator.nullsFirst(Comparator.naturalOrder()))
                                                                         .thenComparingLong(EventAttendee::getId);

  /** An e-mail address as typed: one '@' between two non-empty parts, with no space nor '*'. */
  private static final Pattern             EMAIL_ADDRESS     = Pattern.compile("[^@\\s*]+@[^@\\s*]+");

  /**
   * Name of the profile property whose settings decide whether e-mail addresses are shown and
   * searchable.
   */
  private static final String              EMAIL_PROPERTY    = "email";

  private final AgendaEventAttendeeStorage attendeeStorage;

  private final AgendaEventStorage         eventStorage;

  private final AgendaCalendarService      calendarService;

  private final ListenerService            listenerService;

  private final IdentityManager            identityManager;

  private final SpaceService               spaceService;

  /**
   * Runs a body under the lock of an event's target; every write in this class goes through it.
   */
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
      // Reads the event again inside the step, so the attendee diff works on the row as locked
      // rather than on the caller's copy.
      Event locked = eventStorage.getEventById(event.getId());
      if (locked == null) {
        throw new IllegalArgumentException("Event " + event.getId() + " does not exist");
      }
      // A null list is saved as empty, which removes every attendee. Invitations are then skipped,
      // because sendInvitations ignores a null list. Limits are recomputed only when the
      // modification says the capacity changed.
      saveAttendees(locked,
                    attendees == null ? List.of() : attendees,
                    resetResponses,
                    modification != null && modification.hasModification(AgendaEventModificationType.CAPACITY_UPDATED));
      if (sendInvitations) {
        sendInvitations(locked, attendees, modification);
      }
      return null;
    });
  }

  @Override
  public void sendEventResponse(long eventId, long identityId, EventAttendeeResponse response) throws IllegalAccessException,
                                                                                               ObjectNotFoundException {
    // Answers the event itself rather than a date, and asks for the answer to be sent.
    sendEventResponse(eventId, null, identityId, response, true);
  }

  @Override
  public EventResponseOutcome sendEventResponse(long eventId,
                                                ZonedDateTime occurrenceId,
                                                long identityId,
                                                EventAttendeeResponse response,
                                                boolean sendResponse) throws IllegalAccessException, ObjectNotFoundException {
    // Read before locking only to find the lock target; the body reads it again under the lock.
    Event event = getStoredEvent(eventId);
    return decideSteps.decide(DecideSteps.targetOf(event), () -> {
      Event locked = lockedEvent(event);
      // A date of a series is answered on its own row. For an event that is not a series, the date
      // given is ignored.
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
    // Answers the event or, for a series, every date from fromOccurrenceId on; a null start
    // answers the whole series.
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
    // Counts the Yes and waiting rows among those serving the date. Position is the 1-based place
    // of the identity in the waiting order: with waiting rows answered at 10:00 and 9:00, the 9:00
    // one is position 1. Position stays null when the identity is not waiting.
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
      // An unsaved date of a series (id 0) reads the series rows, as EventAttendeeList selects
      // them for its occurrence id.
      return new EventAttendeeList(rows(event.getParentId())).getEventAttendees(event.getOccurrence().getId());
    }
    // A stored series reads the row of its next date when that date has one. Otherwise it reads
    // every attendee of the series, one row per identity.
    SeriesDates dates = isSeries(event) ? seriesDates(event) : null;
    ZonedDateTime date = dates == null ? null : dates.readDate();
    Event dateRow = date == null ? null : dates.rowOf(date);
    return dateRow == null ? getSeriesAttendees(event.getId()) : rows(dateRow.getId());
  }

  @Override
  public void resetEventResponses(long eventId, Set<Long> keptIdentityIds) {
    Event event = eventStorage.getEventById(eventId);
    if (event == null) {
      throw new IllegalArgumentException("Event " + eventId + " does not exist");
    }
    // Resets the event and, for a series, its date rows, leaving the answers of the kept
    // identities as they are.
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
   * Invites attendees to an event, once the running decide step is committed if any; none when the
   * event was saved without an attendee list.
   *
   * @param alreadyInvited the users who had the invitation already, who are not invited again;
   *          null for none
   * @see #sendInvitations(Event, List, AgendaEventModification)
   */
  public void sendInvitations(Event event,
                              List<EventAttendee> attendees,
                              Set<String> alreadyInvited,
                              AgendaEventModification modification) {
    // An empty list still queues a notification; only null skips it.
    if (attendees != null) {
      DecideContext.queue(() -> notifyInvitations(event, attendees, alreadyInvited, modification));
    }
  }

  @Override
  public boolean isEventAttendee(long eventId, long identityId) {
    // True for any row of the identity on this event, whatever its answer or range; rows of a
    // series' dates are not read.
    return rows(eventId).stream().anyMatch(row -> row.getIdentityId() == identityId);
  }

  @Override
  public EventAttendeesExport exportEventAttendees(long eventId,
                                                   ZonedDateTime occurrenceId,
                                                   long identityId,
                                                   Locale locale,
                                                   ZoneId userZone) throws ObjectNotFoundException, IllegalAccessException {
    // The export day is today in the user's zone and only names the file.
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
    // The row serving the requested date decides; a date cancelled on its own row cannot be
    // exported.
    DateAttendees served = attendeesAt(event, occurrenceId);
    Event row = served.event();
    if (row.getStatus() == EventStatus.CANCELLED) {
      throw new ObjectNotFoundException("Event " + eventId + " is cancelled at that date");
    }
    // Allowed for the creator or a calendar editor, or for an attendee at that date when attendees
    // may update the event.
    if (!canUpdateEvent(row, identityId)
        && !(row.isAllowAttendeeToUpdate() && served.rows().stream().anyMatch(attendee -> attendee.getIdentityId() == identityId))) {
      throw new IllegalAccessException("User " + identityId + " may not export the attendees of event " + eventId);
    }
    ProfilePropertySetting emailSetting = getEmailSetting();
    // Whether the e-mail column exists depends on the platform setting. A user who hides their own
    // address gets a localized placeholder instead.
    boolean emailShown = isShown(emailSetting);
    List<List<String>> lines = new ArrayList<>();
    lines.add(cells(emailShown,
                    exportLabel(locale, "agenda.export.header.name"),
                    exportLabel(locale, "agenda.export.header.email"),
                    exportLabel(locale, "agenda.export.header.answer")));
    List<ExportLine> creator = new ArrayList<>();
    List<ExportLine> answered = new ArrayList<>();
    List<ExportLine> waiting = new ArrayList<>();
    // Identities that no longer resolve are skipped. The creator comes first, then every row not
    // waiting, answered or not, sorted by name with the locale's collator, then the waiting list
    // in waiting order.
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
    answered.sort(Comparator.comparing(ExportLine::name, Collator.getInstance(locale)));
    waiting.sort(Comparator.comparing(ExportLine::attendee, WAITING_ORDER));
    for (List<ExportLine> part : List.of(creator, answered, waiting)) {
      part.forEach(line -> lines.add(cells(emailShown, line.name(), line.email(), line.answer())));
    }
    // The file name uses the summary of the row served, which for a date with its own row is that
    // row's summary.
    return new EventAttendeesExport(AttendeesCsv.fileName(exportDay, row.getSummary()), AttendeesCsv.write(lines));
  }

  @Override
  public Identity getUserIdentityByEmail(String email, long callerIdentityId) {
    String address = StringUtils.trim(email);
    // Trims the input, then requires it to match the address pattern; null input gives null.
    if (address == null || !EMAIL_ADDRESS.matcher(address).matches()) {
      return null;
    }
    Identity caller = identityManager.getIdentity(callerIdentityId);
    // Unknown and external callers get no match.
    if (caller == null || caller.isExternal()) {
      return null;
    }
    ProfilePropertySetting emailSetting = getEmailSetting();
    // When the platform does not show e-mail addresses, lookup by address is refused outright.
    if (!isShown(emailSetting)) {
      return null;
    }
    // Lowercases the address with the root locale before querying. Zero matching users and several
    // matching users both give null, so an address shared by several accounts resolves to nobody.
    List<User> owners = findUsersByEmail(address.toLowerCase(Locale.ROOT));
    if (owners.size() != 1) {
      return null;
    }
    Identity owner = identityManager.getOrCreateUserIdentity(owners.get(0).getUserName());
    // A user who hides their own address is not returned either.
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

  @Override
  public List<EventAttendee> getSeriesAttendees(long eventId) {
    Event event = eventStorage.getEventById(eventId);
    // The read date is the series' next date. It is null when the event is unknown, is not a
    // series, or has no next date.
    ZonedDateTime date = event != null && isSeries(event) ? seriesDates(event).readDate() : null;
    Map<Long, List<EventAttendee>> rowsByIdentity = new LinkedHashMap<>();
    // Groups the rows by identity in storage order. Each group yields the row valid at the read
    // date, or an unanswered copy of its first row when no row covers that date.
    rows(eventId).forEach(row -> rowsByIdentity.computeIfAbsent(row.getIdentityId(), identityId -> new ArrayList<>()).add(row));
    return rowsByIdentity.values().stream().map(own -> seriesAttendee(own, date)).toList();
  }

  @Override
  public EventAttendee getSeriesAttendee(long eventId, long identityId) {
    Event event = eventStorage.getEventById(eventId);
    // Gives null when the identity has no row on the event.
    return seriesAttendee(ownRows(rows(eventId), identityId),
                          event != null && isSeries(event) ? seriesDates(event).readDate() : null);
  }

  @Override
  public EventAttendeeResponse getSeriesResponse(long eventId, long identityId) throws ObjectNotFoundException {
    // Only checks that the event exists; an identity with no row answers NEEDS_ACTION.
    getStoredEvent(eventId);
    return responseOf(getSeriesAttendee(eventId, identityId));
  }

  @Override
  public EventAttendeeResponse getEventResponse(long eventId,
                                                ZonedDateTime occurrenceId,
                                                long identityId) throws ObjectNotFoundException {
    Event event = getStoredEvent(eventId);
    // Without a date, or outside a series, falls back to the series response. Otherwise takes the
    // first row of the identity serving that date, NEEDS_ACTION when there is none.
    if (occurrenceId == null || !isSeries(event)) {
      return getSeriesResponse(eventId, identityId);
    }
    return responseOf(attendeesAt(event, occurrenceId).rows().stream().filter(row -> row.getIdentityId() == identityId).findFirst().orElse(null));
  }

  @Override
  public List<EventAttendee> getEventAttendees(long eventId, EventAttendeeResponse response) {
    // Filters the event's own rows only; the rows of a series' dates are not included.
    return rows(eventId).stream().filter(row -> row.getResponse() == response).toList();
  }

  @Override
  public List<EventAttendee> getEventAttendees(long eventId, ZonedDateTime occurrenceId, EventAttendeeResponse response) {
    Event event = eventStorage.getEventById(eventId);
    // An unknown event gives an empty list rather than an error.
    return event == null ? List.of() : attendeesAt(event, occurrenceId).rows().stream().filter(row -> row.getResponse() == response).toList();
  }

  @Override
  public void updateCapacityReachedDate(long eventId) {
    Event stored = eventStorage.getEventById(eventId);
    if (stored == null) {
      return;
    }
    // Recomputes full marks under the lock. Unlike markIfFull, it can also clear a mark when seats
    // are free again, and it never signals.
    decideSteps.decide(DecideSteps.targetOf(stored), () -> {
      Event event = eventStorage.getEventById(eventId);
      Event series = seriesOf(event);
      SeriesDates dates = series == null ? null : seriesDates(series);
      if (event == series) {
        // A series is full when its own rows fill a date, or when a date row that
        // EventCapacityRules.fillsWithSeries ties to it is full.
        writeMark(series,
                  fill(series, dates) != null || eventStorage.getExceptionalOccurrences(series.getId())
                                                             .stream()
                                                             .anyMatch(row -> EventCapacityRules.fillsWithSeries(series, row, dates)
                                                                 && fill(row, dates) != null));
        return null;
      }
      // A single event or date row is marked as it stands. A full date row tied to the series also
      // marks the series, but a date row with free seats never clears the series mark here.
      boolean full = fill(event, dates) != null;
      writeMark(event, full);
      if (full && series != null && series.getCapacityReachedDate() == null
          && EventCapacityRules.fillsWithSeries(series, event, dates)) {
        writeMark(series, true);
      }
      return null;
    });
  }

  /**
   * Gives the seats freed on an event to its waiting list, the attendee waiting the longest first.
   * Nothing happens when the event is gone.
   *
   * @param eventId an event, a series or a date of a series
   */
  @Override
  public void promoteWaitingAttendees(long eventId) {
    List<EventAttendee> waiting = attendeeStorage.getWaitingAttendees(eventId);
    // Returns before reading the event when nobody is waiting.
    if (waiting.isEmpty()) {
      return;
    }
    Event event = eventStorage.getEventById(eventId);
    if (event == null) {
      return;
    }
    // A series promotes on its rows cut by date; anything else, including the row of a date, is a
    // single pool.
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
    // With no modification the notification counts as an addition. Otherwise it is ADDED only when
    // the modification holds ADDED, and UPDATED in every other case.
    boolean added = modification == null || modification.hasModification(AgendaEventModificationType.ADDED);
    // A cloned context carries the event, the attendees, the users already invited if any, and the
    // modification type to the plugin under EVENT_ADDED_KEY.
    NotificationContext ctx = NotificationContextImpl.cloneInstance();
    ctx.append(NotificationUtils.EVENT_AGENDA, event);
    ctx.append(NotificationUtils.EVENT_ATTENDEE, attendees);
    if (alreadyInvited != null) {
      ctx.append(NotificationUtils.EVENT_ALREADY_INVITED, alreadyInvited);
    }
    ctx.append(NotificationUtils.EVENT_MODIFICATION_TYPE,
               (added ? AgendaEventModificationType.ADDED : AgendaEventModificationType.UPDATED).name());
    NotificationExecutor executor = ctx.getNotificationExecutor();
    // Without an executor nothing is sent and no error is raised.
    if (executor != null) {
      executor.with(ctx.makeCommand(NotificationUtils.EVENT_ADDED_KEY)).execute(ctx);
    }
  }

  private EventResponseOutcome answer(Event event,
                                      ZonedDateTime from,
                                      long identityId,
                                      EventAttendeeResponse response,
                                      boolean sendResponse) throws IllegalAccessException, ObjectNotFoundException {
    // A series is answered across its dates from the given date on; anything else is answered as a
    // single pool.
    if (isSeries(event)) {
      return answerSeries(event, from, identityId, response, sendResponse, true);
    }
    // The order matters. The answer is saved and signalled first; waiting rows are then promoted
    // into any seat it freed; only then is the pool checked for full. So a No that frees a seat
    // lets the first waiter in before the pool is marked.
    Answer answer = answerPool(event, identityId, response, false);
    signalAnswer(answer, sendResponse);
    promoteWaitingAttendees(event.getId());
    markIfFull(event);
    // Reports the decided answer, which may be WAITING instead of the Yes asked for. For a date
    // row put on the waiting list, it also gives the date's occurrence id.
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
    // Finds the date's row among the series' stored exceptional occurrences. When there is none,
    // the event service creates one, so the answer always lands on a row of its own.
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
   * differently. The rows of dates over seat a Yes past their limit.
   */
  private EventResponseOutcome answerSeries(Event series,
                                            ZonedDateTime from,
                                            long identityId,
                                            EventAttendeeResponse response,
                                            boolean sendResponse,
                                            boolean signal) throws IllegalAccessException {
    List<EventAttendee> rows = rows(series.getId());
    List<EventAttendee> own = ownRows(rows, identityId);
    // Access is checked on the series rows: an identity with no row there must be allowed to
    // answer uninvited.
    if (own.isEmpty() && !mayAnswerUninvited(series, identityId)) {
      throw new IllegalAccessException("Identity " + identityId + " may not answer event " + series.getId());
    }
    ZonedDateTime now = now();
    List<Event> dateRows = eventStorage.getExceptionalOccurrences(series.getId());
    // Reads the date rows once and shares them with SeriesDates, so every date decision in this
    // call sees the same rows and the same now.
    SeriesDates dates = new SeriesDates(series, () -> dateRows, now);
    List<SeatPiece> pieces = answerPieces(series, dates, rows, own, from, identityId, response);
    // Rows before the start are kept, cut at it, so answering from a date on leaves earlier
    // answers untouched; the new pieces follow them.
    List<EventAttendee> written = new ArrayList<>(keptBefore(own, from));
    for (SeatPiece piece : pieces) {
      // Each piece becomes a new row of the identity. SeatRule.pieceResponseDate derives its
      // response date from the old rows, the first date of the piece and now.
      written.add(new EventAttendee(0,
                                    series.getId(),
                                    identityId,
                                    piece.from(),
                                    piece.until(),
                                    piece.response(),
                                    SeatRule.pieceResponseDate(piece, own, dates::firstDate, now)));
    }
    List<EventAttendee> saved = writeRows(series.getId(), own, written);
    // writeRows returns the saved rows in the order given, kept rows first, so the last
    // pieces.size() rows are the pieces.
    List<EventAttendee> savedPieces = saved.subList(saved.size() - pieces.size(), saved.size());

    List<Answer> dateAnswers = new ArrayList<>();
    for (Event dateRow : dateRows) {
      // Date rows at or after the start are answered on their own row, when the identity has a row
      // there or may answer uninvited. A date row that is over seats a Yes whatever the limit.
      if ((from == null || !dates.dateOf(dateRow).isBefore(from))
          && (!ownRows(rows(dateRow.getId()), identityId).isEmpty() || mayAnswerUninvited(dateRow, identityId))) {
        dateAnswers.add(answerPool(dateRow, identityId, response, dates.isOver(dateRow)));
      }
    }
    ZonedDateTime next = dates.nextDate(from);
    if (signal) {
      // The signal reports the saved piece covering the next date, or the first piece when none
      // does. Its before row is the attendee's first old row, or null when they had none.
      EventAttendee reported = savedPieces.stream()
                                          .filter(piece -> next != null && SeatRule.coversDate(piece, next))
                                          .findFirst()
                                          .orElse(savedPieces.get(0));
      signalAnswer(new Answer(series, own.isEmpty() ? null : own.get(0), reported), sendResponse);
    }
    // Promotes on the series and on each date row, since the answer may have freed seats on any of
    // them; then the series and its open date rows are checked for full.
    withDateRows(series, dateRows).forEach(pool -> promoteWaitingAttendees(pool.getId()));
    markIfFull(series);
    return seriesOutcome(dates, savedPieces, dateAnswers, next);
  }

  private List<SeatPiece> answerPieces(Event series,
                                       SeriesDates dates,
                                       List<EventAttendee> rows,
                                       List<EventAttendee> own,
                                       ZonedDateTime from,
                                       long identityId,
                                       EventAttendeeResponse response) {
    int limit = capacity(series);
    // The answer a pool without a limit would give, since SeatRule.decide gets a limit of 0.
    EventAttendeeResponse unlimited = SeatRule.decide(response, null, 0, 0);
    // With no limit, or for an answer other than Yes or waiting, a single open-ended piece from
    // the start carries that answer over every date.
    if (limit == 0 || (response != ACCEPTED && response != WAITING)) {
      return List.of(new SeatPiece(from, null, unlimited, null));
    }
    // Otherwise the series rows are cut into stretches from the start on. Each stretch is judged
    // at its first counted date, against the limit, the seat the identity already holds there and
    // the Yes count at that date.
    return SeatRule.pieces(SeatRule.stretches(rows, from, null),
                           stretch -> dates.firstCountedDate(stretch.from(), stretch.until()),
                           date -> SeatRule.decide(response,
                                                   heldAt(own, date),
                                                   limit,
                                                   SeatRule.acceptedAt(rows, date, identityId)),
                           stretch -> SeatRule.holdsSeatOver(own, stretch),
                           unlimited);
  }

  /**
   * @param next the next date answered, null when none is left
   * @return the answer at the next date, on its own row when it has one, and the first date waited
   *         for by start, on the series rows or on the row of a date
   */
  private EventResponseOutcome seriesOutcome(SeriesDates dates,
                                             List<EventAttendee> savedPieces,
                                             List<Answer> dateAnswers,
                                             ZonedDateTime next) {
    EventAttendeeResponse response = null;
    if (next != null) {
      // At the next date, reads the answer from that date's own row when it has one, else from the
      // piece covering the date.
      Event dateRow = dates.rowOf(next);
      response = dateRow == null ? savedPieces.stream()
                                              .filter(piece -> SeatRule.coversDate(piece, next))
                                              .map(EventAttendee::getResponse)
                                              .findFirst()
                                              .orElse(null)
                                 : dateAnswers.stream()
                                              .filter(answer -> answer.after().getEventId() == dateRow.getId())
                                              .map(answer -> answer.after().getResponse())
                                              .findFirst()
                                              .orElse(null);
    }
    if (response == null) {
      // With no next date, or no answer found at it, the answer of the last piece stands.
      response = savedPieces.get(savedPieces.size() - 1).getResponse();
    }
    DatedPlace firstWaiting = null;
    // The first waited-for date is the earliest by start among the waiting pieces, each taken at
    // its first counted date, and the waiting date rows. DatedPlace.first keeps the earlier of two
    // and ignores null.
    for (EventAttendee piece : savedPieces) {
      ZonedDateTime date = piece.getResponse() == WAITING ? dates.firstCountedDate(piece.getFromOccurrenceId(),
                                                                                   piece.getUntilOccurrenceId())
                                                          : null;
      firstWaiting = DatedPlace.first(firstWaiting, date == null ? null : DatedPlace.of(dates, date));
    }
    for (Answer answer : dateAnswers) {
      if (answer.after().getResponse() == WAITING) {
        firstWaiting = DatedPlace.first(firstWaiting, DatedPlace.of(dates, answer.pool()));
      }
    }
    return new EventResponseOutcome(response, firstWaiting == null ? null : firstWaiting.date());
  }

  /**
   * Answers an event of a single pool of seats, a single event or the row of a date: the rows of
   * the attendee become one.
   *
   * @param pastLimit whether a Yes is seated whatever the limit, as on the row of a date over
   */
  private Answer answerPool(Event pool,
                            long identityId,
                            EventAttendeeResponse response,
                            boolean pastLimit) throws IllegalAccessException {
    List<EventAttendee> rows = rows(pool.getId());
    List<EventAttendee> own = ownRows(rows, identityId);
    if (own.isEmpty() && !mayAnswerUninvited(pool, identityId)) {
      throw new IllegalAccessException("Identity " + identityId + " may not answer event " + pool.getId());
    }
    // A limit of 0 means no limit everywhere in this class, so pastLimit lifts the limit by
    // passing 0. A held Yes counts over a held waiting answer.
    EventAttendeeResponse decided = SeatRule.decide(response,
                                                    heldAt(own, null),
                                                    pastLimit ? 0 : capacity(pool),
                                                    SeatRule.acceptedAt(rows, null, identityId));
    ZonedDateTime now = now();
    // A first answer is dated now. Otherwise SeatRule.pieceResponseDate derives the date from the
    // old rows, using the pool's occurrence id, or its start, as its date.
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
    // writeRows gives the single row an old id and removes the other old rows.
    List<EventAttendee> saved = writeRows(pool.getId(), own, List.of(answered));
    return new Answer(pool, before, saved.get(0));
  }

  /**
   * @param capacityWritten whether the save writes the limit of the event: the marks of its pools
   *          are then written as their seats stand once the waiting lists are seated, before the
   *          answers of the attendees added
   */
  private void saveAttendees(Event event, List<EventAttendee> attendees, boolean reset, boolean capacityWritten) {
    // Identities in the new list. Rows of anyone else are deleted from the event and, for a
    // series, from each of its date rows.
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
    // A reset puts every remaining answer back to NEEDS_ACTION and clears the full marks.
    // Otherwise the event and its date rows seat their waiting lists, since removals may have
    // freed seats.
    if (reset) {
      resetResponses(event, Set.of());
    } else {
      withDateRows(event, dateRows).forEach(pool -> promoteWaitingAttendees(pool.getId()));
    }
    // Recomputes the marks of the date rows first, then the event's.
    if (capacityWritten) {
      dateRows.forEach(dateRow -> updateCapacityReachedDate(dateRow.getId()));
      updateCapacityReachedDate(event.getId());
    }
    for (EventAttendee attendee : attendees) {
      // present.add fails for identities already stored and for repeats in the list, so each new
      // identity gets exactly one row and any later duplicate entry is ignored.
      if (!present.add(attendee.getIdentityId())) {
        continue;
      }
      EventAttendeeResponse response = attendee.getResponse() == null || reset ? NEEDS_ACTION : attendee.getResponse();
      // A new row is always stored unanswered first, so answerAdded finds it and passes the access
      // check. The answer asked for, unless reset or null, then goes through the seat rules, so a
      // Yes past the limit can land on the waiting list.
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
        // Neither path queues a response signal here; promotions and full marks still follow
        // inside answerSeries.
        answerSeries(event, null, identityId, response, false, false);
      } else {
        answerPool(event, identityId, response, false);
      }
    } catch (IllegalAccessException e) {
      // A refusal here would mean the row just saved was not found, so it becomes an unchecked
      // error.
      throw new IllegalStateException("The row of attendee " + identityId + " was just added", e);
    }
  }

  private void resetResponses(Event event, Set<Long> keptIdentityIds) {
    List<Event> dateRows = isSeries(event) ? eventStorage.getExceptionalOccurrences(event.getId()) : List.of();
    // Walks the event and, for a series, its date rows. Each row of an identity not kept whose
    // answer is not NEEDS_ACTION is reset with no response date and signalled, and the full mark
    // of every pool walked is cleared.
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


  /**
   * Gives the seats freed on an event of a single pool of seats, a single event or the row of a
   * date: none on the row of a date over. A promotion is told, but on a cancelled pool.
   */
  private void promoteOnPool(Event pool, List<EventAttendee> waiting) {
    Event series = seriesOf(pool);
    SeriesDates dates = series == null ? null : seriesDates(series);
    if (dates != null && dates.isOver(pool)) {
      return;
    }
    int limit = capacity(pool);
    // Reads the Yes count once and raises it for each promotion, so waiters are seated in the
    // order given until the limit is met. With a limit of 5, 3 Yes answers and 4 waiting, the
    // first 2 are promoted; with no limit, all are.
    int accepted = SeatRule.acceptedAt(rows(pool.getId()), null, 0);
    for (EventAttendee row : waiting) {
      if (limit > 0 && accepted >= limit) {
        return;
      }
      EventAttendee promoted = row.clone();
      promoted.setResponse(ACCEPTED);
      // A promoted row is dated now.
      promoted.setResponseDate(now());
      promoted = attendeeStorage.saveEventAttendee(promoted, pool.getId());
      accepted++;
      if (pool.getStatus() != EventStatus.CANCELLED) {
        DatedPlace place = dates == null ? null : DatedPlace.of(dates, pool);
        // Signals are keyed by the series for a date row, so promotions on several dates of one
        // series merge into one signal per attendee.
        reportPromotion(series == null ? pool.getId() : series.getId(), new Promotion(row, promoted, place, 1, false));
      }
    }
  }

  /**
   * Gives the seats freed on the dates of a series that have no row of their own: each waiting row
   * is cut where a date gets a seat, the dates getting one being accepted from now. A promotion is
   * told, but on a cancelled series.
   */
  private void promoteOnSeries(Event series, List<EventAttendee> waiting) {
    int limit = capacity(series);
    SeriesDates dates = seriesDates(series);
    // A mutable copy of the series rows, updated after each promotion so that the next waiter sees
    // the seats just taken.
    List<EventAttendee> rows = new ArrayList<>(rows(series.getId()));
    ZonedDateTime now = now();
    for (EventAttendee row : waiting) {
      // Cuts each waiting row's range into stretches, each decided at its first counted date:
      // ACCEPTED while the Yes count there is below the limit, else WAITING.
      List<SeatPiece> pieces = SeatRule.pieces(SeatRule.stretches(rows, row.getFromOccurrenceId(), row.getUntilOccurrenceId()),
                                               stretch -> dates.firstCountedDate(stretch.from(), stretch.until()),
                                               date -> limit == 0 || SeatRule.acceptedAt(rows, date, 0) < limit ? ACCEPTED
                                                                                                                : WAITING,
                                               stretch -> false,
                                               WAITING);
      List<SeatPiece> promotedPieces = pieces.stream().filter(piece -> piece.response() == ACCEPTED).toList();
      // A row with no date gaining a seat is left as it is.
      if (promotedPieces.isEmpty()) {
        continue;
      }
      // Promoted pieces are dated now. Pieces still waiting keep the row's old response date, and
      // so their place in the waiting order.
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
      // Rewrites the row as its pieces, one of which keeps its id.
      List<EventAttendee> saved = writeRows(series.getId(), List.of(row), written);
      rows.remove(row);
      rows.addAll(saved);
      if (series.getStatus() == EventStatus.CANCELLED) {
        continue;
      }
      // Counts the promoted dates over all promoted pieces: pieces of 2 and 3 dates report 5. When
      // any piece counts -1, it is reported as 1 date with the open-ended flag.
      List<Integer> counts = promotedPieces.stream().map(piece -> dates.countCountedDates(piece.from(), piece.until())).toList();
      boolean openEnded = counts.contains(-1);
      SeatPiece first = promotedPieces.get(0);
      reportPromotion(series.getId(),
                      new Promotion(row,
                                    saved.get(pieces.indexOf(first)),
                                    DatedPlace.of(dates, first.countedDate()),
                                    openEnded ? 1 : counts.stream().mapToInt(Integer::intValue).sum(),
                                    openEnded));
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

  /**
   * Marks full the pools of seats filled: a single event, the row of a date, or a series with the
   * rows of its dates not over. The rows that hold the limit of their series are told through it,
   * once, while it is not marked yet; the others on their own, after it.
   *
   * @param tell whether the pools marked are told
   */
  private void markIfFull(Event event, boolean tell) {
    // Reads the event again so that marks already written in this step are seen.
    Event stored = eventStorage.getEventById(event.getId());
    if (stored == null) {
      return;
    }
    Event series = seriesOf(stored);
    SeriesDates dates = series == null ? null : seriesDates(series);
    // A single event or date row is its own only pool. For a series, the pools are its date rows
    // that are not over, and the series itself is judged through seriesFill.
    List<Event> pools = stored != series ? List.of(stored)
                                         : eventStorage.getExceptionalOccurrences(series.getId())
                                                       .stream()
                                                       .filter(row -> !dates.isOver(row))
                                                       .toList();
    // The series' own fill is computed only when the series is the event given and is not yet
    // marked.
    DatedPlace seriesFill = stored == series && series.getCapacityReachedDate() == null ? fill(series, dates) : null;
    DatedPlace firstFillThroughSeries = null;
    Map<Event, DatedPlace> fillsOnTheirOwn = new LinkedHashMap<>();
    ZonedDateTime now = now();
    for (Event pool : pools) {
      // A pool already marked keeps its mark and is not told again.
      DatedPlace fill = pool.getCapacityReachedDate() == null ? fill(pool, dates) : null;
      if (fill != null) {
        eventStorage.saveCapacityReachedDate(pool.getId(), now);
        // Fills of date rows tied to the series fold into a single series signal carrying the
        // earliest of their dates; the other rows are signalled one by one.
        if (series != null && EventCapacityRules.fillsWithSeries(series, pool, dates)) {
          firstFillThroughSeries = DatedPlace.first(firstFillThroughSeries, fill);
        } else {
          fillsOnTheirOwn.put(pool, fill);
        }
      }
    }
    // Marks the series at most once, through its own fill or a tied row. The signal gives the
    // series' own fill date when there is one, else the earliest tied date.
    if (series != null && series.getCapacityReachedDate() == null && (seriesFill != null || firstFillThroughSeries != null)) {
      eventStorage.saveCapacityReachedDate(series.getId(), now);
      if (tell) {
        signal(CAPACITY_REACHED, series.getId(), (seriesFill == null ? firstFillThroughSeries : seriesFill).date());
      }
    }
    if (tell) {
      fillsOnTheirOwn.forEach((pool, fill) -> signal(CAPACITY_REACHED, pool.getId(), fill.date()));
    }
  }

  /**
   * @param dates the dates of the series of the pool, null for a single event
   * @return the date a pool of seats is full at: the first date a series decides full, the date of a
   *         row; null when the pool has a seat free or no limit
   */
  private DatedPlace fill(Event pool, SeriesDates dates) {
    int limit = capacity(pool);
    if (limit == 0) {
      return null;
    }
    List<EventAttendee> rows = rows(pool.getId());
    // For a series, each stretch of its rows is judged at its first counted date, and the earliest
    // date whose Yes count reaches the limit is the fill. With a limit of 10 and 10 Yes answers
    // from the third date on, it gives the third date.
    if (isSeries(pool)) {
      ZonedDateTime first = null;
      for (SeatStretch stretch : SeatRule.stretches(rows, null, null)) {
        ZonedDateTime date = dates.firstCountedDate(stretch.from(), stretch.until());
        if (date != null && SeatRule.acceptedAt(rows, date, 0) >= limit) {
          first = earliest(first, date);
        }
      }
      return first == null ? null : DatedPlace.of(dates, first);
    }
    if (SeatRule.acceptedAt(rows, null, 0) < limit) {
      return null;
    }
    // A pool with no series gets a place with no date and no start.
    return dates == null ? new DatedPlace(null, null) : DatedPlace.of(dates, pool);
  }

  private void writeMark(Event pool, boolean full) {
    // Writes only when the mark changes: now when the pool becomes full, null when it becomes
    // free. An existing fill date is therefore kept.
    if (full != (pool.getCapacityReachedDate() != null)) {
      eventStorage.saveCapacityReachedDate(pool.getId(), full ? now() : null);
    }
  }

  /**
   * Queues one promotion signal for an attendee per step, whatever the rows promoted: it tells the
   * first date promoted by start and the number of the others.
   */
  private void reportPromotion(long seriesId, Promotion promotion) {
    // Merges the promotions queued under the same key in a step. The one with the first place by
    // start, nulls first, is reported. The other-date count is the dates of all promotions minus
    // one, or 0 when any is open-ended, so promotions of 2 and 3 dates report 4 others. The
    // reported row starts at the date of the first place.
    DecideContext.queueMerged(ATTENDEE_PROMOTED + ":" + seriesId + ":" + promotion.after().getIdentityId(),
                              promotion,
                              promotions -> {
                                Promotion first = promotions.stream()
                                                            .min(Comparator.comparing(Promotion::place,
                                                                                      Comparator.nullsFirst(DatedPlace.BY_START)))
                                                            .orElseThrow();
                                boolean openEnded = promotions.stream().anyMatch(Promotion::openEnded);
                                int otherDates = openEnded ? 0 : promotions.stream().mapToInt(Promotion::dates).sum() - 1;
                                EventAttendee attendee = first.after().clone();
                                if (first.place() != null) {
                                  attendee.setFromOccurrenceId(first.place().date());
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
    // Queues the broadcast rather than sending it, so listeners run when the step's queue does.
    DecideContext.queue(() -> listenerService.broadcast(eventName, source, data));
  }

  /**
   * Writes the new rows of an attendee over the old ones: a new row takes the id of an old row
   * starting at the same date, else of an old row left, and the old rows left are removed.
   */
  private List<EventAttendee> writeRows(long eventId, List<EventAttendee> oldRows, List<EventAttendee> newRows) {
    List<EventAttendee> unused = new ArrayList<>(oldRows);
    // Old rows whose id a new row already carries are reserved for that row.
    newRows.stream().filter(row -> row.getId() != 0).forEach(row -> unused.removeIf(old -> old.getId() == row.getId()));
    List<EventAttendee> saved = new ArrayList<>();
    for (EventAttendee row : newRows) {
      EventAttendee written = row.clone();
      // A new row without an id reuses an old row starting at the same instant, else the first
      // unused old row. With old rows from A and B and new rows from B and C, B keeps its id and C
      // takes A's.
      if (written.getId() == 0 && !unused.isEmpty()) {
        EventAttendee old = unused.stream()
                                  .filter(candidate -> sameInstant(candidate.getFromOccurrenceId(), row.getFromOccurrenceId()))
                                  .findFirst()
                                  .orElse(unused.get(0));
        unused.remove(old);
        written.setId(old.getId());
      }
      // Saved rows come back in the order of newRows.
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
      // Keeps rows that start before the given date or have no start, moving their end back to it
      // when they ran past it or had no end. A row from A with no end becomes A up to the date;
      // rows starting at or after it are dropped.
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
    SeriesDates dates = seriesDates(event);
    // Without a given date, a series is read at its next date.
    ZonedDateTime date = occurrenceId == null ? dates.readDate() : occurrenceId;
    Event dateRow = date == null ? null : dates.rowOf(date);
    if (dateRow != null) {
      return new DateAttendees(dateRow, rows(dateRow.getId()));
    }
    if (date != null) {
      // Otherwise the series rows are selected for the rule date matching the date, or for the
      // date itself when the rule gives none.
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
    // A calendar that is gone grants nothing beyond the creator.
    return calendar != null && calendarService.canEditEvents(calendar, identityId);
  }

  private ExportLine exportLine(Identity identity, EventAttendee attendee, ProfilePropertySetting emailSetting, Locale locale) {
    // Guests show their remote id as both name and e-mail. Space identities show the space's
    // display name, or the remote id when the space is gone, with an empty e-mail. Users show
    // their full name and their address, replaced by a localized placeholder when they hide it.
    String answer = exportLabel(locale, answerKey(attendee.getResponse()));
    if (NotificationUtils.isGuest(identity)) {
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
    // Null, NEEDS_ACTION and any answer not listed export as "no answer".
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
      // A null result counts as no user.
      int size = users == null ? 0 : users.getSize();
      if (size == 0) {
        return List.of();
      }
      // Each loaded user must hold exactly this address, ignoring case; null entries are skipped.
      return Arrays.stream(users.load(0, size)).filter(user -> user != null && address.equalsIgnoreCase(user.getEmail())).toList();
    } catch (Exception e) {
      throw new IllegalStateException("agenda.attendees.lookupFailed");
    }
  }

  private static ProfilePropertySetting getEmailSetting() {
    ProfilePropertyService profilePropertyService = ExoContainerContext.getService(ProfilePropertyService.class);
    // Null when the service or the setting is absent, which isShown treats as not shown.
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
    // With no setting, nothing counts as hidden. The identity id is parsed as a number.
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

  /**
   * @return whether an identity with no row of its own may answer the event: an open event, its
   *         creator, or a member of a space invited to it
   */
  private boolean mayAnswerUninvited(Event event, long identityId) {
    // An open flag of null counts as closed.
    return Boolean.TRUE.equals(event.getOpen()) || event.getCreatorId() == identityId
        || NotificationUtils.isInvited(identityManager, spaceService, rows(event.getId()), identityId);
  }

  private List<EventAttendee> rows(long eventId) {
    return attendeeStorage.getEventAttendees(eventId).getEventAttendees();
  }

  /**
   * @return the series an event belongs to, the event itself for a series, null for none
   */
  private Event seriesOf(Event event) {
    if (isSeries(event)) {
      return event;
    }
    // A date row whose parent is missing, or is not a series, belongs to no series.
    Event parent = event.getParentId() == 0 ? null : eventStorage.getEventById(event.getParentId());
    return parent != null && isSeries(parent) ? parent : null;
  }

  private SeriesDates seriesDates(Event series) {
    // The date rows are read through a supplier, and now is fixed when this is created.
    return new SeriesDates(series, () -> eventStorage.getExceptionalOccurrences(series.getId()), now());
  }

  /**
   * @param own the rows of an attendee
   * @param date the date read, null for any
   * @return the row valid at the date, else a copy of the first row with no answer; null when the
   *         attendee has no row
   */
  private static EventAttendee seriesAttendee(List<EventAttendee> own, ZonedDateTime date) {
    EventAttendee valid = own.stream().filter(row -> SeatRule.coversDate(row, date)).findFirst().orElse(null);
    if (valid != null || own.isEmpty()) {
      return valid;
    }
    EventAttendee unanswered = own.get(0).clone();
    unanswered.setResponse(NEEDS_ACTION);
    unanswered.setResponseDate(null);
    return unanswered;
  }

  private static EventAttendeeResponse responseOf(EventAttendee attendee) {
    return attendee == null ? NEEDS_ACTION : attendee.getResponse();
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
    // The parent test keeps date rows, which have a parent, from counting as series.
    return event.getRecurrence() != null && event.getParentId() == 0;
  }

  private static int capacity(Event event) {
    // A null capacity means no limit and reads as 0, the value every check here treats as
    // unlimited.
    return event.getCapacity() == null ? 0 : event.getCapacity();
  }

  private static ZonedDateTime dateId(Event event) {
    // The occurrence id of a date, else the event's start.
    return event.getOccurrence() == null ? event.getStart() : event.getOccurrence().getId();
  }

  private static ZonedDateTime earliest(ZonedDateTime date, ZonedDateTime other) {
    // Ignores a null side; two nulls give null.
    if (date == null || other == null) {
      return date == null ? other : date;
    }
    return other.isBefore(date) ? other : date;
  }

  private static boolean sameInstant(ZonedDateTime date, ZonedDateTime other) {
    // Compares instants, not zones, so the same moment in two zones matches; two nulls also match.
    return date == null ? other == null : other != null && date.isEqual(other);
  }

  private static ZonedDateTime now() {
    // All response and capacity dates written here are taken in UTC.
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
   * An answer to a pool of seats: the row of the attendee before it, null for none, and after it.
   */
  private record Answer(Event pool, EventAttendee before, EventAttendee after) {
  }

  /**
   * A promotion of one row: the row before and after it, its first date, null for an event of no
   * series, and the number of its dates.
   */
  private record Promotion(EventAttendee before, EventAttendee after, DatedPlace place, int dates, boolean openEnded) {
  }

  /**
   * A date of a series, named by its identifier in the series zone, and where it starts.
   */
  private record DatedPlace(ZonedDateTime date, ZonedDateTime start) {

    /**
     * @return a date the series rows decide, which starts at its identifier
     */
    static DatedPlace of(SeriesDates dates, ZonedDateTime date) {
      // For a date decided by the series rows, both the name and the start come from the
      // occurrence id.
      return new DatedPlace(dates.inSeriesZone(date), date);
    }

    /**
     * @return the date of the row of a date
     */
    static DatedPlace of(SeriesDates dates, Event dateRow) {
      return new DatedPlace(dates.inSeriesZone(dates.dateOf(dateRow)), dates.startOf(dateRow));
    }

    /**
     * Orders places by start, with a null start first.
     */
    static final Comparator<DatedPlace> BY_START = Comparator.comparing(DatedPlace::start,
                                                                        Comparator.nullsFirst(Comparator.naturalOrder()));

    static DatedPlace first(DatedPlace place, DatedPlace other) {
      if (place == null || other == null) {
        return place == null ? other : place;
      }
      // On equal starts, the first argument is kept.
      return BY_START.compare(other, place) < 0 ? other : place;
    }
  }

}
