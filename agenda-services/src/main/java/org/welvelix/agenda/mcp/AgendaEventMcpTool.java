/*
 * Exposes agenda reads and writes to an AI agent. Each public method resolves the acting user from
 * the conversation state, parses its date strings, checks read or edit access on the event, calls
 * one or more agenda services and returns a flat model. Most results pass through toModel, which
 * gathers the attendees, conference link, poll flag, seat counts, space and page link of one event
 * from several services. Writes that set dates first compute conflicts through the availability
 * service, so the caller can choose to abort before anything is saved. Space scoping works by
 * filtering the built models by space, or by checking membership before availability is looked up.
 */
package org.welvelix.agenda.mcp;

import io.meeds.portal.permlink.service.PermanentLinkService;
import io.meeds.social.translation.service.TranslationService;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.constant.EventAvailability;
import org.welvelix.agenda.constant.EventRecurrenceFrequency;
import org.welvelix.agenda.constant.EventRecurrenceType;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.constant.ReminderPeriodType;
import org.welvelix.agenda.mcp.model.AgendaDateOptionModel;
import org.welvelix.agenda.mcp.model.AgendaEventAttendeeModel;
import org.welvelix.agenda.mcp.model.AgendaEventChangeModel;
import org.welvelix.agenda.mcp.model.AgendaEventConferenceModel;
import org.welvelix.agenda.mcp.model.AgendaEventListModel;
import org.welvelix.agenda.mcp.model.AgendaEventModel;
import org.welvelix.agenda.mcp.model.AgendaMeetingConstraintsModel;
import org.welvelix.agenda.mcp.model.AgendaTimeSlotModel;
import org.welvelix.agenda.mcp.model.AgendaUserAvailabilityModel;
import org.welvelix.agenda.mcp.model.AgendaUserModel;
import org.welvelix.agenda.model.AvailabilityConflicts;
import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventConference;
import org.welvelix.agenda.model.EventDateOption;
import org.welvelix.agenda.model.EventRecurrence;
import org.welvelix.agenda.model.EventReminder;
import org.welvelix.agenda.model.EventSeatCounts;
import org.welvelix.agenda.model.TimeBlock;
import org.welvelix.agenda.service.AgendaAvailabilityService;
import org.welvelix.agenda.service.AgendaCalendarService;
import org.welvelix.agenda.service.AgendaEventAttendeeService;
import org.welvelix.agenda.service.AgendaEventConferenceService;
import org.welvelix.agenda.service.AgendaEventDatePollService;
import org.welvelix.agenda.service.AgendaEventReminderService;
import org.welvelix.agenda.service.AgendaEventService;
import org.welvelix.agenda.service.AgendaRemoteEventService;
import org.welvelix.agenda.service.AgendaScheduleConflictService;
import org.welvelix.agenda.service.AgendaUserSettingsService;
import org.welvelix.agenda.util.AgendaDateUtils;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.agenda.util.Utils;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.portal.config.UserACL;
import org.welvelix.portal.config.UserPortalConfigService;
import org.welvelix.portal.config.model.PortalConfig;
import org.welvelix.services.security.ConversationState;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;

/**
 * The MCP tools through which an AI agent reads and changes the agenda: one public method per tool
 * of ai-tool-definitions.json, named as the tool in camel case and taking its arguments in the
 * order of its input schema. Each acts, through the agenda services and their rules, as the user of
 * the current conversation state. Dates are read as ISO-8601 date-times, in UTC when they carry no
 * offset; the dates returned carry the offset of the window or date given, else UTC.
 */
@Service("agendaEventMcpTool")
@Profile("mcp-server")
public class AgendaEventMcpTool {

  /**
   * Number of meeting slots proposed when the constraints give no maximum of their own.
   */
  private static final int                    DEFAULT_SUGGESTIONS   = 5;

  /**
   * Search span used when a meeting window has no end. A window starting now then runs to the same
   * time seven days later.
   */
  private static final Duration               DEFAULT_SEARCH_WINDOW = Duration.ofDays(7);

  private final AgendaCalendarService         agendaCalendarService;

  private final AgendaEventService            agendaEventService;

  private final AgendaAvailabilityService     availabilityService;

  private final AgendaScheduleConflictService scheduleConflictService;

  private final AgendaEventConferenceService  conferenceService;

  private final AgendaEventAttendeeService    attendeeService;

  private final AgendaEventDatePollService    datePollService;

  private final AgendaEventReminderService    reminderService;

  /**
   * Used only to find the user's remote copy of an event, which an update passes on to the event
   * service.
   */
  private final AgendaRemoteEventService      remoteEventService;

  /**
   * Gives the user's default site; webUrl needs that site before it can build a link.
   */
  private final UserPortalConfigService       portalConfigService;

  private final IdentityManager               identityManager;

  private final SpaceService                  spaceService;

  /**
   * Checks that the user may reach the default site, so no link points to a page they can't open.
   */
  private final UserACL                       userAcl;

  /**
   * Gives toModel the space id of an event, looked up from the event's stored id.
   */
  private final AgendaEventSpaceScopeResolver spaceScopeResolver;

  /**
   * The user settings, profile property, permanent link and translation services are those the
   * platform hands to its MCP tools; these tools need none of them.
   */
  public AgendaEventMcpTool(AgendaCalendarService agendaCalendarService,
                            AgendaEventService agendaEventService,
                            AgendaAvailabilityService availabilityService,
                            AgendaScheduleConflictService scheduleConflictService,
                            AgendaEventConferenceService conferenceService,
                            AgendaEventAttendeeService attendeeService,
                            AgendaEventDatePollService datePollService,
                            AgendaEventReminderService reminderService,
                            AgendaRemoteEventService remoteEventService,
                            AgendaUserSettingsService userSettingsService,
                            UserPortalConfigService portalConfigService,
                            ProfilePropertyService profilePropertyService,
                            PermanentLinkService permanentLinkService,
                            TranslationService translationService,
                            IdentityManager identityManager,
                            SpaceService spaceService,
                            UserACL userAcl) {
    this.agendaCalendarService = agendaCalendarService;
    this.agendaEventService = agendaEventService;
    this.availabilityService = availabilityService;
    this.scheduleConflictService = scheduleConflictService;
    this.conferenceService = conferenceService;
    this.attendeeService = attendeeService;
    this.datePollService = datePollService;
    this.reminderService = reminderService;
    this.remoteEventService = remoteEventService;
    this.portalConfigService = portalConfigService;
    this.identityManager = identityManager;
    this.spaceService = spaceService;
    this.userAcl = userAcl;
    // The tool builds its own resolver from the services it was given, so the space shown on each
    // model comes from the same event and calendar services.
    this.spaceScopeResolver = new AgendaEventSpaceScopeResolver(agendaEventService,
                                                                agendaCalendarService,
                                                                identityManager,
                                                                spaceService);
  }

  public AgendaEventListModel getAgendaEvents(String start, String end, Integer limit, Long spaceId) throws IllegalAccessException {
    // Both ends of the window are required here, unlike in the search. A null limit, or one of
    // zero or less, lists every event found.
    return listEvents(null, requireDate(start, "start"), requireDate(end, "end"), limit, spaceId);
  }

  public AgendaEventListModel searchAgendaEvents(String query,
                                                 String start,
                                                 String end,
                                                 Long spaceId) throws IllegalAccessException {
    // A blank query fails before the user is even resolved. The window ends are optional, and
    // without a start the dates come back in UTC.
    if (StringUtils.isBlank(query)) {
      throw new IllegalArgumentException("A query is required");
    }
    return listEvents(query, parseDate(start), parseDate(end), null, spaceId);
  }

  public AgendaEventModel getAgendaEventById(long eventId) throws IllegalAccessException, ObjectNotFoundException {
    long userId = currentUserId();
    // The event is read through the user's read check. Its dates are formatted in UTC, since no
    // window gives an offset.
    return toModel(readableEvent(eventId, userId), userId, ZoneOffset.UTC);
  }

  public List<AgendaEventAttendeeModel> getEventAttendees(long eventId) throws IllegalAccessException,
                                                                       ObjectNotFoundException {
    // The attendees come from the full model, so they pass the same read check and are the
    // attendees valid at the event's date.
    return getAgendaEventById(eventId).getAttendees();
  }

  public AgendaEventChangeModel createAgendaEvent(String summary,
                                                  String description,
                                                  String location,
                                                  String start,
                                                  String end,
                                                  String recurrenceFrequency,
                                                  Integer recurrenceInterval,
                                                  String recurrenceUntil,
                                                  Integer recurrenceCount,
                                                  Boolean failOnConflict,
                                                  Long spaceId) throws IllegalAccessException, ObjectNotFoundException {
    long userId = currentUserId();
    // The start's offset becomes both the event's time zone and the zone of the returned dates.
    // For example, a start given with +02:00 stores zone +02:00 and returns dates in +02:00.
    ZonedDateTime from = requireDate(start, "start");
    Event event = new Event();
    // Without a space, the event goes into the user's own calendar. With one, it goes into the
    // calendar owned by the space's identity. Either calendar is obtained through
    // getOrCreateOwnerCalendar.
    event.setCalendarId(calendarOf(spaceId, userId).getId());
    event.setSummary(summary);
    event.setDescription(description);
    event.setLocation(location);
    event.setTimeZoneId(from.getZone());
    event.setStart(from);
    event.setEnd(requireDate(end, "end"));
    // Events made through this tool are confirmed and busy; no argument sets other values.
    event.setStatus(EventStatus.CONFIRMED);
    event.setAvailability(EventAvailability.BUSY);
    // With no frequency, the recurrence stays null and the event is a single one. In that case an
    // interval, an until or a count given without a frequency has no effect.
    event.setRecurrence(recurrence(null, recurrenceFrequency, recurrenceInterval, recurrenceUntil, recurrenceCount));
    // Only the creator is checked for conflicts, because the new event has no attendees yet.
    List<AgendaUserAvailabilityModel> conflicts = conflicts(event, List.of(userId), userId, from.getZone());
    // With failOnConflict set and at least one busy user, nothing is created and the result
    // carries only the conflicts. Otherwise the conflicts are still reported alongside the new
    // event.
    if (Boolean.TRUE.equals(failOnConflict) && !conflicts.isEmpty()) {
      return new AgendaEventChangeModel(null, conflicts);
    }
    // The event is saved with an empty list and nulls in the other service arguments, so nothing
    // else is attached to it.
    Event created = agendaEventService.createEvent(event, List.of(), null, null, null, null, false, userId);
    return new AgendaEventChangeModel(toModel(created, userId, from.getZone()), conflicts);
  }

  /**
   * Changes only the fields given. The attendees, their answers, the conferences, the reminders and
   * the copies in remote calendars are kept; the answers start over only when the dates move.
   */
  public AgendaEventChangeModel updateAgendaEvent(long eventId,
                                                  String summary,
                                                  String description,
                                                  String location,
                                                  String start,
                                                  String end,
                                                  String recurrenceFrequency,
                                                  Integer recurrenceInterval,
                                                  String recurrenceUntil,
                                                  Integer recurrenceCount,
                                                  Boolean failOnConflict) throws IllegalAccessException,
                                                                          ObjectNotFoundException {
    long userId = currentUserId();
    // The stored row is the base of the update and is changed in place. The edit-right check is
    // left to the event service's update.
    Event event = storedEvent(eventId);
    ZonedDateTime from = parseDate(start);
    ZonedDateTime to = parseDate(end);
    // Returned dates use the new start's offset, or UTC when the start is not changed, whatever
    // zone the event itself carries.
    ZoneId zone = from == null ? ZoneOffset.UTC : from.getZone();
    // A null argument keeps the stored value, while an empty string replaces it. So a field can be
    // cleared only by passing an empty string.
    event.setSummary(summary == null ? event.getSummary() : summary);
    event.setDescription(description == null ? event.getDescription() : description);
    event.setLocation(location == null ? event.getLocation() : location);
    event.setStart(from == null ? event.getStart() : from);
    event.setEnd(to == null ? event.getEnd() : to);
    // Giving until clears count, and giving count clears until. With no frequency, interval, until
    // or count given, the current rule is kept unchanged.
    event.setRecurrence(recurrence(event.getRecurrence(), recurrenceFrequency, recurrenceInterval, recurrenceUntil, recurrenceCount));
    // Conflicts are checked for the creator and for every attendee who has not declined. The
    // event's own blocks are filtered out, so it never conflicts with its own previous dates.
    List<AgendaUserAvailabilityModel> conflicts = conflicts(event, participantIds(event), userId, zone);
    if (Boolean.TRUE.equals(failOnConflict) && !conflicts.isEmpty()) {
      return new AgendaEventChangeModel(null, conflicts);
    }
    // The user's remote copy of this event, if the remote service finds one, goes along with the
    // update.
    Event updated = agendaEventService.updateEvent(event,
                                                   null,
                                                   null,
                                                   null,
                                                   null,
                                                   remoteEventService.findRemoteEvent(eventId, userId),
                                                   false,
                                                   userId);
    return new AgendaEventChangeModel(toModel(updated, userId, zone), conflicts);
  }

  /**
   * @return the event as it was before it was deleted
   */
  public AgendaEventModel deleteAgendaEvent(long eventId) throws IllegalAccessException, ObjectNotFoundException {
    // Reading first applies the read check and fails on a missing event before anything is
    // deleted. The model read here is what the caller gets back.
    AgendaEventModel deleted = getAgendaEventById(eventId);
    agendaEventService.deleteEventById(eventId, currentUserId());
    return deleted;
  }

  public AgendaEventModel cancelAgendaEvent(long eventId, String occurrenceId) throws IllegalAccessException,
                                                                               ObjectNotFoundException {
    long userId = currentUserId();
    // The edit right is checked on the stored event before any row is written; the returned event
    // itself is not used.
    editableEvent(eventId, userId);
    ZonedDateTime occurrence = parseDate(occurrenceId);
    // With an occurrence date, an exceptional occurrence is saved for that date, and only that new
    // row gets the cancelled status. Without a date, the event whose id was given is cancelled.
    long cancelledId = occurrence == null ? eventId
                                          : agendaEventService.saveEventExceptionalOccurrence(eventId, occurrence).getId();
    // Only the status field is sent, as a single-value list holding the enum name CANCELLED.
    agendaEventService.updateEventFields(cancelledId,
                                         Map.of("status", List.of(EventStatus.CANCELLED.name())),
                                         false,
                                         false,
                                         userId);
    // The event is reloaded afterwards so the returned model shows the cancelled status. Its dates
    // use the occurrence's offset, or UTC.
    ZoneId zone = occurrence == null ? ZoneOffset.UTC : occurrence.getZone();
    return toModel(storedEvent(cancelledId), userId, zone);
  }

  /**
   * @return the event as the user now reads it: on a full event, the user waits for a seat
   */
  public AgendaEventModel acceptAgendaEventInvitation(long eventId) throws IllegalAccessException, ObjectNotFoundException {
    return respondToAgendaEvent(eventId, EventAttendeeResponse.ACCEPTED.name(), null, null);
  }

  public AgendaEventModel declineAgendaEventInvitation(long eventId) throws IllegalAccessException, ObjectNotFoundException {
    return respondToAgendaEvent(eventId, EventAttendeeResponse.DECLINED.name(), null, null);
  }

  public AgendaEventModel respondToAgendaEvent(long eventId,
                                               String response,
                                               String occurrenceId,
                                               Boolean upcoming) throws IllegalAccessException, ObjectNotFoundException {
    long userId = currentUserId();
    // The answer is matched on the enum name in upper case, so accepted and ACCEPTED both work. An
    // unknown word makes valueOf throw IllegalArgumentException, and a null response makes it
    // throw NullPointerException.
    EventAttendeeResponse answer = EventAttendeeResponse.valueOf(StringUtils.upperCase(response));
    ZonedDateTime occurrence = parseDate(occurrenceId);
    // With no occurrence date, the answer applies to the event as a whole, and the full event
    // model is returned.
    if (occurrence == null) {
      attendeeService.sendEventResponse(eventId, userId, answer);
      return getAgendaEventById(eventId);
    }
    // With upcoming set, the upcoming-response call gets the occurrence date. Otherwise the
    // single-occurrence call is used, with its last flag set to true.
    if (Boolean.TRUE.equals(upcoming)) {
      attendeeService.sendUpcomingEventResponse(eventId, occurrence, userId, answer);
    } else {
      attendeeService.sendEventResponse(eventId, occurrence, userId, answer, true);
    }
    // The occurrence is computed for the given date in the date's own offset, so the returned
    // model can show that date's attendees and answers.
    return toModel(agendaEventService.getEventOccurrence(eventId, occurrence, occurrence.getZone(), userId),
                   userId,
                   occurrence.getZone());
  }

  public List<AgendaEventModel> getScheduleConflicts(String start, String end) throws IllegalAccessException {
    long userId = currentUserId();
    ZonedDateTime from = requireDate(start, "start");
    // Conflicts are both looked up and formatted in the start's offset.
    return scheduleConflictService.getScheduleConflicts(userId, from, requireDate(end, "end"), from.getZone())
                                  .stream()
                                  .map(event -> toModel(event, userId, from.getZone()))
                                  .toList();
  }

  public List<AgendaUserAvailabilityModel> getAvailability(List<String> usernames,
                                                           String start,
                                                           String end,
                                                           Long spaceId) throws IllegalAccessException,
                                                                         ObjectNotFoundException {
    long userId = currentUserId();
    ZonedDateTime from = requireDate(start, "start");
    Space space = spaceId == null ? null : space(spaceId);
    // With a space, the usernames of non-members are dropped silently, so the result can hold
    // fewer users than were asked for. Unlike that, an unknown or deleted username fails the whole
    // call.
    List<Long> userIds = usernames.stream()
                                  .filter(username -> space == null || spaceService.isMember(space, username))
                                  .map(this::userIdOf)
                                  .toList();
    // Each availability keeps its busy times as slots formatted in the start's offset, next to the
    // available flag.
    return availabilityService.getAvailability(userIds, from, requireDate(end, "end"), userId)
                              .stream()
                              .map(availability -> new AgendaUserAvailabilityModel(toUser(availability.getUserId()),
                                                                                   availability.isAvailable(),
                                                                                   slots(availability.getBusyTimes(),
                                                                                         from.getZone())))
                              .toList();
  }

  public List<AgendaTimeSlotModel> suggestMeetingTime(List<String> attendees,
                                                      Integer durationMinutes,
                                                      String windowStart,
                                                      String windowEnd,
                                                      AgendaMeetingConstraintsModel constraints,
                                                      Long spaceId) throws IllegalAccessException,
                                                                    ObjectNotFoundException {
    long userId = currentUserId();
    // A null or non-positive duration is refused before any space or user lookup.
    if (durationMinutes == null || durationMinutes <= 0) {
      throw new IllegalArgumentException("A positive duration is required");
    }
    Space space = spaceId == null ? null : space(spaceId);
    // Unlike getAvailability, a non-member here fails the whole call, naming the first such
    // username. Without a space, the filter passes no one, so nothing is thrown.
    attendees.stream().filter(username -> space != null && !spaceService.isMember(space, username)).findFirst().ifPresent(username -> {
      throw new IllegalArgumentException(username + " is not a member of the space");
    });
    ZonedDateTime from = parseDate(windowStart);
    // A missing window start means now in UTC, and the suggested slots then come back in UTC.
    from = from == null ? ZonedDateTime.now(ZoneOffset.UTC) : from;
    ZonedDateTime to = parseDate(windowEnd);
    // Null constraints act as working-hours-only false, exclude-weekend false and five
    // suggestions. Null flags inside given constraints also count as false.
    AgendaMeetingConstraintsModel limits = constraints == null ? new AgendaMeetingConstraintsModel() : constraints;
    List<TimeBlock> suggested = availabilityService.suggestMeetingTime(attendees.stream().map(this::userIdOf).toList(),
                                                                       Duration.ofMinutes(durationMinutes),
                                                                       from,
                                                                       to == null ? from.plus(DEFAULT_SEARCH_WINDOW) : to,
                                                                       Boolean.TRUE.equals(limits.getWorkingHoursOnly()),
                                                                       Boolean.TRUE.equals(limits.getExcludeWeekend()),
                                                                       limits.getMaxSuggestions() == null ? DEFAULT_SUGGESTIONS
                                                                                                          : limits.getMaxSuggestions(),
                                                                       userId);
    // The suggested blocks are formatted in the window start's offset.
    return slots(suggested, from.getZone());
  }

  /**
   * @return the type and link of the first conference whose link runs no script; a model with no
   *         link when there is none
   */
  public AgendaEventConferenceModel getEventConference(long eventId) throws IllegalAccessException, ObjectNotFoundException {
    // Only the read check matters here; the event itself is not used further.
    readableEvent(eventId, currentUserId());
    EventConference conference = conferenceOf(eventId);
    // When no conference has a usable link, an empty model is returned rather than null.
    return conference == null ? new AgendaEventConferenceModel() : new AgendaEventConferenceModel(conference.getType(),
                                                                                                  conference.getUrl());
  }

  public AgendaEventConferenceModel setEventConference(long eventId, String url, String type) throws IllegalAccessException,
                                                                                              ObjectNotFoundException {
    // The link is checked before the edit right, so a blank link or a script link fails even for a
    // user who could not edit the event.
    if (StringUtils.isBlank(url) || Utils.isScriptUrl(url)) {
      throw new IllegalArgumentException("agenda.conferenceUrlNotAllowed");
    }
    editableEvent(eventId, currentUserId());
    // The saved list holds only the new conference, with id 0 and type web when no type is given.
    conferenceService.saveEventConferences(eventId,
                                           List.of(new EventConference(0,
                                                                       eventId,
                                                                       StringUtils.defaultIfBlank(type, "web"),
                                                                       url,
                                                                       null,
                                                                       null,
                                                                       null)));
    // Reading back through getEventConference returns the first usable conference as now stored.
    return getEventConference(eventId);
  }

  public AgendaEventModel inviteUsersToAgendaEvent(long eventId, List<String> attendeeUsernames) throws IllegalAccessException,
                                                                                                ObjectNotFoundException {
    // Every username is resolved before anything is saved, so a single unknown or deleted user
    // fails the call and no one is invited.
    return invite(eventId, attendeeUsernames.stream().map(this::userIdOf).toList());
  }

  public AgendaEventModel inviteSpaceToAgendaEvent(long eventId, long spaceId) throws IllegalAccessException,
                                                                               ObjectNotFoundException {
    // The space is invited as one attendee, its space identity, rather than as each of its
    // members.
    return invite(eventId, List.of(Long.parseLong(spaceIdentity(space(spaceId)).getId())));
  }

  /**
   * Replaces the user's reminders of the event.
   *
   * @return the minutes before the start at which the user is now reminded
   */
  public List<Integer> setEventReminders(long eventId, List<Integer> minutesBefore) throws IllegalAccessException,
                                                                                   ObjectNotFoundException {
    long userId = currentUserId();
    // Only read access is needed, because the reminders are saved for this user alone.
    Event event = readableEvent(eventId, userId);
    // Each minute value becomes one reminder in MINUTE units, tied to this user and event.
    reminderService.saveEventReminders(event,
                                       minutesBefore.stream()
                                                    .map(minutes -> new EventReminder(0,
                                                                                      eventId,
                                                                                      userId,
                                                                                      minutes,
                                                                                      ReminderPeriodType.MINUTE,
                                                                                      null))
                                                    .toList(),
                                       userId);
    // The reminders are read back and converted to minutes whatever their stored unit: the unit
    // name plus S names a ChronoUnit. For example, MINUTE becomes MINUTES, so a value of 15 gives
    // 15.
    return reminderService.getEventReminders(eventId, userId)
                          .stream()
                          .map(reminder -> (int) ChronoUnit.valueOf(reminder.getBeforePeriodType().name() + "S")
                                                           .getDuration()
                                                           .multipliedBy(reminder.getBefore())
                                                           .toMinutes())
                          .toList();
  }

  public AgendaEventModel createDatePoll(String title,
                                         List<AgendaTimeSlotModel> proposedSlots,
                                         String description,
                                         Long spaceId) throws IllegalAccessException, ObjectNotFoundException {
    long userId = currentUserId();
    // A poll needs at least one slot. Each slot must also carry both a start and an end, or the
    // whole call fails before anything is saved.
    if (proposedSlots == null || proposedSlots.isEmpty()) {
      throw new IllegalArgumentException("At least one slot is required");
    }
    // The event gets no start, end or status here. The proposed dates go in as date options with
    // id 0, saved together with the event.
    Event event = new Event();
    event.setCalendarId(calendarOf(spaceId, userId).getId());
    event.setSummary(title);
    event.setDescription(description);
    List<EventDateOption> dateOptions = proposedSlots.stream()
                                                     .map(slot -> new EventDateOption(0,
                                                                                      0,
                                                                                      requireDate(slot.getStart(), "start"),
                                                                                      requireDate(slot.getEnd(), "end"),
                                                                                      false,
                                                                                      false,
                                                                                      null))
                                                     .toList();
    Event created = agendaEventService.createEvent(event, List.of(), null, null, dateOptions, null, false, userId);
    // Returned dates use the offset of the first slot's start.
    return toModel(created, userId, dateOptions.get(0).getStart().getZone());
  }

  public List<AgendaDateOptionModel> getDatePollResults(long eventId,
                                                        Boolean rankSlotsByAvailability) throws IllegalAccessException,
                                                                                         ObjectNotFoundException {
    long userId = currentUserId();
    Event event = readableEvent(eventId, userId);
    // Options are read in UTC and returned in UTC, whatever offset they were proposed in.
    List<EventDateOption> dateOptions = datePollService.getEventDateOptions(eventId, ZoneOffset.UTC);
    if (Boolean.TRUE.equals(rankSlotsByAvailability)) {
      // Ranking weighs the creator and the attendees who have not declined. Without ranking, the
      // poll service's order is kept.
      dateOptions = availabilityService.rankDateOptionsByAvailability(dateOptions, participantIds(event), userId);
    }
    return dateOptions.stream()
                      .map(option -> new AgendaDateOptionModel(option.getId(),
                                                               format(option.getStart(), ZoneOffset.UTC),
                                                               format(option.getEnd(), ZoneOffset.UTC),
                                                               option.isAllDay(),
                                                               option.isSelected(),
                                                               option.getVoters() == null ? List.of()
                                                                                          : option.getVoters()
                                                                                                  .stream()
                                                                                                  .map(this::toUser)
                                                                                                  .toList()))
                      .toList();
  }

  /**
   * Votes for the dates given, and against the poll's other dates.
   */
  public List<AgendaDateOptionModel> voteDatePoll(long eventId, List<Long> dateOptionIds) throws IllegalAccessException,
                                                                                          ObjectNotFoundException {
    // The poll service stores the user's votes; the results are then returned unranked.
    datePollService.voteDateOptions(eventId, dateOptionIds, currentUserId());
    return getDatePollResults(eventId, false);
  }

  public AgendaEventChangeModel confirmDatePoll(long dateOptionId) throws IllegalAccessException, ObjectNotFoundException {
    long userId = currentUserId();
    // The option is read in UTC, so the confirmed dates and the conflicts are reported in UTC.
    EventDateOption dateOption = datePollService.getEventDateOption(dateOptionId, ZoneOffset.UTC);
    if (dateOption == null) {
      throw new ObjectNotFoundException("Date option " + dateOptionId + " does not exist");
    }
    Event poll = storedEvent(dateOption.getEventId());
    // The option's dates are set only on this loaded copy, to compute conflicts. The select call
    // receives just the ids.
    poll.setStart(dateOption.getStart());
    poll.setEnd(dateOption.getEnd());
    // Conflicts are reported but never stop the confirmation. Because the poll has a stored id,
    // its own blocks are filtered out.
    List<AgendaUserAvailabilityModel> conflicts = conflicts(poll, participantIds(poll), userId, ZoneOffset.UTC);
    agendaEventService.selectEventDateOption(poll.getId(), dateOptionId, userId);
    // The poll is reloaded after the selection, so the model shows the dates as stored by the
    // service.
    return new AgendaEventChangeModel(toModel(storedEvent(poll.getId()), userId, ZoneOffset.UTC), conflicts);
  }

  private AgendaEventListModel listEvents(String query,
                                          ZonedDateTime from,
                                          ZonedDateTime to,
                                          Integer limit,
                                          Long spaceId) throws IllegalAccessException {
    long userId = currentUserId();
    // Dates come back in the start's offset, or in UTC when there is no start.
    ZoneId zone = from == null ? ZoneOffset.UTC : from.getZone();
    // The space filter runs on the built models after the service returns, and the limit after the
    // filter. For example, a limit of 3 with a space gives at most 3 events of that space. Each
    // event dropped by the filter has still gone through a full toModel.
    return new AgendaEventListModel(agendaEventService.getEvents(userId, query, from, to, zone, 0)
                                                      .stream()
                                                      .map(event -> toModel(event, userId, zone))
                                                      .filter(model -> spaceId == null || spaceId.equals(model.getSpaceId()))
                                                      .limit(limit == null || limit <= 0 ? Long.MAX_VALUE : limit)
                                                      .toList());
  }

  private AgendaEventModel invite(long eventId, List<Long> identityIds) throws IllegalAccessException,
                                                                         ObjectNotFoundException {
    long userId = currentUserId();
    Event event = editableEvent(eventId, userId);
    // The list is copied so the new rows can be appended and the full list saved in one call.
    List<EventAttendee> attendees = new ArrayList<>(attendeeService.getEventAttendees(eventId).getEventAttendees());
    // Repeated ids and ids already attending are skipped. For example, ids 5, 5 and 7, with 7
    // already attending, yield a single new row for 5, so no one is invited twice.
    List<EventAttendee> invited = identityIds.stream()
                                             .distinct()
                                             .filter(identityId -> attendees.stream()
                                                                            .noneMatch(attendee -> attendee.getIdentityId() == identityId))
                                             .map(identityId -> new EventAttendee(0,
                                                                                  eventId,
                                                                                  identityId,
                                                                                  EventAttendeeResponse.NEEDS_ACTION))
                                             .toList();
    attendees.addAll(invited);
    // Saving the full list keeps the existing attendees and their answers, while invitations go
    // only to the new rows.
    attendeeService.saveEventAttendees(event, attendees, userId, false, false, null);
    attendeeService.sendInvitations(event, invited, null);
    // The event is reread so the returned model lists the new attendees.
    return getAgendaEventById(eventId);
  }

  /**
   * @return the event as the user reads it: the attendees and answers valid at its date, or at the
   *         next date of a series read as a whole
   */
  private AgendaEventModel toModel(Event event, long userId, ZoneId zone) {
    // An id of 0 marks an occurrence computed from a series rather than a stored row. The parent
    // id then serves for the space, conference, poll and seat lookups.
    boolean computedDate = event.getId() == 0;
    long storedId = computedDate ? event.getParentId() : event.getId();
    AgendaEventModel model = new AgendaEventModel();
    model.setId(event.getId());
    model.setParentEventId(event.getParentId());
    // The occurrence id is the occurrence's original date, formatted in the same zone as the other
    // dates.
    model.setOccurrenceId(event.getOccurrence() == null ? null : format(event.getOccurrence().getId(), zone));
    model.setSummary(event.getSummary());
    model.setDescription(event.getDescription());
    model.setLocation(event.getLocation());
    model.setStart(format(event.getStart(), zone));
    model.setEnd(format(event.getEnd(), zone));
    model.setAllDay(event.isAllDay());
    model.setStatus(event.getStatus());
    model.setRecurrence(rule(event.getRecurrence()));
    model.setSpaceId(spaceScopeResolver.spaceOf(String.valueOf(storedId)));
    model.setCreator(toUser(event.getCreatorId()));
    Map<Long, EventAttendee> attendees = new LinkedHashMap<>();
    // putIfAbsent keeps the first row for each identity, so a user listed twice shows one answer:
    // the first one the service returns.
    attendeeService.getDateAttendees(event).forEach(attendee -> attendees.putIfAbsent(attendee.getIdentityId(), attendee));
    EventAttendee userAttendee = attendees.get(userId);
    model.setUserAnswer(userAttendee == null ? null : userAttendee.getResponse());
    model.setAttendees(attendees.values()
                                .stream()
                                .map(attendee -> new AgendaEventAttendeeModel(toUser(attendee.getIdentityId()),
                                                                              attendee.getResponse()))
                                .toList());
    EventConference conference = conferenceOf(storedId);
    model.setConferenceUrl(conference == null ? null : conference.getUrl());
    // Only a tentative event that has at least one date option counts as a date poll.
    model.setDatePoll(event.getStatus() == EventStatus.TENTATIVE
        && !datePollService.getEventDateOptions(storedId, zone).isEmpty());
    // Seats are counted only for a positive capacity. For a computed occurrence they are counted
    // for its date; otherwise the null date passed means the stored event.
    if (event.getCapacity() != null && event.getCapacity() > 0) {
      EventSeatCounts seats = attendeeService.getSeatCounts(storedId,
                                                            computedDate ? event.getOccurrence().getId() : null,
                                                            userId);
      model.setCapacity(event.getCapacity());
      model.setAcceptedCount(seats.taken());
      model.setWaitingCount(seats.waiting());
      model.setWaitingListPosition(seats.waitingListPosition());
    }
    // The link is null when the user can't reach their default site.
    model.setUrl(webUrl(event));
    return model;
  }

  /**
   * @return the agenda page opening the event, null when the user can't reach their default site
   */
  private String webUrl(Event event) {
    // The site check uses the identity held in the conversation state, not the social identity of
    // currentUserId.
    org.welvelix.services.security.Identity identity = ConversationState.getCurrent().getIdentity();
    PortalConfig site = portalConfigService.getDefaultSite(identity.getUserId());
    if (site == null || !userAcl.hasAccessPermission(UserACL.PORTAL_TYPE, site.getName(), identity)) {
      return null;
    }
    // An occurrence's link carries its original date, so the page can open that occurrence.
    return NotificationUtils.getEventURL(event, event.getOccurrence() == null ? null : event.getOccurrence().getId());
  }

  private EventConference conferenceOf(long eventId) {
    // Blank links and links that Utils flags as scripts are skipped. The first remaining
    // conference, in the service's order, is the one used.
    return conferenceService.getEventConferences(eventId)
                            .stream()
                            .filter(conference -> StringUtils.isNotBlank(conference.getUrl())
                                && !Utils.isScriptUrl(conference.getUrl()))
                            .findFirst()
                            .orElse(null);
  }

  /**
   * @return the users the event keeps busy, other than those who declined, whose other events
   *         overlap its first date
   */
  private List<AgendaUserAvailabilityModel> conflicts(Event event, Collection<Long> userIds, long userId, ZoneId zone) {
    // An event without dates, such as a poll that is not confirmed yet, has nothing to overlap.
    if (event.getStart() == null || event.getEnd() == null) {
      return List.of();
    }
    AvailabilityConflicts found = availabilityService.getConflicts(new ArrayList<>(userIds),
                                                                   event.getStart(),
                                                                   event.getEnd(),
                                                                   userId);
    // A null result, or a null list of busy users, means no conflicts.
    if (found == null || found.getBusyUsers() == null) {
      return List.of();
    }
    return found.getBusyUsers()
                .stream()
                .map(user -> new AgendaUserAvailabilityModel(toUser(user.getUserId()),
                                                             false,
                                                             slots(user.getBusyTimes()
                                                                       .stream()
                                                                       .filter(block -> event.getId() == 0
                                                                           || block.getEventId() != event.getId())
                                                                       .toList(),
                                                                   zone)))
                .filter(user -> !user.getBusyTimes().isEmpty())
                .toList();
  }

  /**
   * @return the creator and the attendees of the event who did not decline it
   */
  private List<Long> participantIds(Event event) {
    // The linked set keeps the creator first and drops duplicates, so a creator who is also an
    // attendee appears once.
    Set<Long> participants = new LinkedHashSet<>();
    participants.add(event.getCreatorId());
    // Attendees who have not answered yet count too; only DECLINED is excluded.
    attendeeService.getEventAttendees(event.getId())
                   .getEventAttendees()
                   .stream()
                   .filter(attendee -> attendee.getResponse() != EventAttendeeResponse.DECLINED)
                   .forEach(attendee -> participants.add(attendee.getIdentityId()));
    return new ArrayList<>(participants);
  }

  private static String rule(EventRecurrence recurrence) {
    if (recurrence == null) {
      return null;
    }
    // Builds rule text in RRULE style. For example, a weekly rule with interval 2 and count 10
    // gives FREQ=WEEKLY;INTERVAL=2;COUNT=10. An interval below 1 is shown as 1.
    StringBuilder rule = new StringBuilder("FREQ=").append(recurrence.getFrequency())
                                                   .append(";INTERVAL=")
                                                   .append(Math.max(1, recurrence.getInterval()));
    if (recurrence.getCount() > 0) {
      rule.append(";COUNT=").append(recurrence.getCount());
    }
    if (recurrence.getUntil() != null) {
      // UNTIL is written as the LocalDate's ISO text.
      rule.append(";UNTIL=").append(recurrence.getUntil());
    }
    return rule.toString();
  }

  private static EventRecurrence recurrence(EventRecurrence current,
                                            String frequency,
                                            Integer interval,
                                            String until,
                                            Integer count) {
    // The rule is returned unchanged when no frequency is given and either there is no rule yet or
    // no other field is given. So an interval, an until or a count alone can't start a series.
    if (frequency == null && (current == null || (interval == null && until == null && count == null))) {
      return current;
    }
    EventRecurrence recurrence = current == null ? new EventRecurrence() : current.clone();
    if (frequency != null) {
      EventRecurrenceFrequency recurrenceFrequency = EventRecurrenceFrequency.valueOf(frequency.toUpperCase(Locale.ROOT));
      recurrence.setFrequency(recurrenceFrequency);
      // Only DAILY and WEEKLY map to a type of their own; every other frequency is CUSTOM.
      recurrence.setType(switch (recurrenceFrequency) {
      case DAILY -> EventRecurrenceType.DAILY;
      case WEEKLY -> EventRecurrenceType.WEEKLY;
      default -> EventRecurrenceType.CUSTOM;
      });
    }
    // A missing interval keeps the current one, raised to at least 1. A given interval is set as
    // passed.
    recurrence.setInterval(interval == null ? Math.max(1, recurrence.getInterval()) : interval);
    // Until and count exclude each other: whichever is given clears the other. When both are
    // given, count wins because it is applied last, so until plus count 5 yields COUNT=5 with no
    // UNTIL.
    if (until != null) {
      // LocalDate.parse takes a plain ISO date and throws DateTimeParseException on a full
      // date-time.
      recurrence.setUntil(LocalDate.parse(until));
      recurrence.setCount(0);
    }
    if (count != null) {
      recurrence.setCount(count);
      recurrence.setUntil(null);
    }
    return recurrence;
  }

  private Calendar calendarOf(Long spaceId, long userId) throws ObjectNotFoundException {
    // A space's calendar is owned by its space identity, whose numeric id is the owner id.
    long ownerId = spaceId == null ? userId : Long.parseLong(spaceIdentity(space(spaceId)).getId());
    return agendaCalendarService.getOrCreateOwnerCalendar(ownerId);
  }

  private Space space(long spaceId) throws ObjectNotFoundException {
    // The space id is looked up as text; a null result becomes ObjectNotFoundException.
    Space space = spaceService.getSpaceById(String.valueOf(spaceId));
    if (space == null) {
      throw new ObjectNotFoundException("Space " + spaceId + " does not exist");
    }
    return space;
  }

  private Identity spaceIdentity(Space space) {
    // The space identity is keyed by the space's pretty name and is created if it is missing.
    return identityManager.getOrCreateIdentity(Identity.SPACE_PROVIDER, space.getPrettyName());
  }

  private Event storedEvent(long eventId) throws ObjectNotFoundException {
    Event event = agendaEventService.getEventById(eventId);
    if (event == null) {
      throw new ObjectNotFoundException("Event " + eventId + " does not exist");
    }
    return event;
  }

  private Event readableEvent(long eventId, long userId) throws IllegalAccessException, ObjectNotFoundException {
    // The three-argument read takes the user's id, unlike storedEvent; a null result is reported
    // as a missing event.
    Event event = agendaEventService.getEventById(eventId, null, userId);
    if (event == null) {
      throw new ObjectNotFoundException("Event " + eventId + " does not exist");
    }
    return event;
  }

  private Event editableEvent(long eventId, long userId) throws IllegalAccessException, ObjectNotFoundException {
    Event event = storedEvent(eventId);
    // The edit right is decided by the event service on the stored row.
    if (!agendaEventService.canUpdateEvent(event, userId)) {
      throw new IllegalAccessException("User " + userId + " may not change event " + eventId);
    }
    return event;
  }

  private long currentUserId() throws IllegalAccessException {
    ConversationState state = ConversationState.getCurrent();
    // No conversation state means no acting user. The social identity is obtained, or created,
    // from the state's user id.
    Identity identity = state == null ? null : identityManager.getOrCreateUserIdentity(state.getIdentity().getUserId());
    if (identity == null || identity.isDeleted()) {
      throw new IllegalAccessException("No user acts in this conversation");
    }
    // Identity ids are numeric strings, parsed here into the long that the services take.
    return Long.parseLong(identity.getId());
  }

  private long userIdOf(String username) {
    // A blank name fails as an unknown user without any lookup.
    Identity identity = StringUtils.isBlank(username) ? null : identityManager.getOrCreateUserIdentity(username);
    if (identity == null || identity.isDeleted()) {
      throw new IllegalArgumentException("Unknown user " + username);
    }
    return Long.parseLong(identity.getId());
  }

  private AgendaUserModel toUser(long identityId) {
    Identity identity = identityManager.getIdentity(identityId);
    // A missing identity yields null rather than an error, so creator, attendee or voter entries
    // can be null.
    return identity == null ? null
                            : new AgendaUserModel(identityId,
                                                  identity.getRemoteId(),
                                                  identity.getProfile() == null ? null : identity.getProfile().getFullName(),
                                                  identity.isSpace());
  }

  private static List<AgendaTimeSlotModel> slots(List<TimeBlock> blocks, ZoneId zone) {
    // A null block list gives an empty list of slots.
    return blocks == null ? List.of()
                          : blocks.stream()
                                  .map(block -> new AgendaTimeSlotModel(format(block.getStart(), zone),
                                                                        format(block.getEnd(), zone)))
                                  .toList();
  }

  private static String format(ZonedDateTime date, ZoneId zone) {
    // Every date returned by the tool passes through here, formatted as RFC 3339 in the given
    // zone.
    return AgendaDateUtils.toRFC3339Date(date, zone);
  }

  /**
   * @return the date, in UTC when it carries no offset, null when it is blank
   */
  private static ZonedDateTime parseDate(String date) {
    // A date without an offset is read in UTC.
    return AgendaDateUtils.parseRFC3339ToZonedDateTime(date, ZoneOffset.UTC);
  }

  private static ZonedDateTime requireDate(String date, String name) {
    ZonedDateTime parsed = parseDate(date);
    // The name is used only in the error message.
    if (parsed == null) {
      throw new IllegalArgumentException("The date " + name + " is required");
    }
    return parsed;
  }
}
