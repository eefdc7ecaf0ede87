/*
 * Finds the agenda event that a video conference call belongs to at a given moment. Stored
 * conference links of the provider are checked for a path segment equal to the call id. Each match
 * leads to its stored event or, for a series, to the date of the series around the moment, read as
 * the reader may see it. Among the events found, the first whose dates plus grace span the moment
 * wins; failing that, the one that started last before the moment; failing that, the earliest. A
 * reader refused access, or shown a masked event, gets nothing for that match.
 */
package org.welvelix.agenda.service;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventConferenceMatch;
import org.welvelix.agenda.storage.AgendaEventConferenceStorage;
import org.welvelix.agenda.util.Utils;

public class AgendaConferenceEventServiceImpl implements AgendaConferenceEventService {

  /**
   * Caps how many stored conference rows a single lookup inspects.
   */
  private static final int                  MAX_MATCHES     = 200;

  /**
   * Largest grace accepted: one week, in hours.
   */
  private static final int                  MAX_GRACE_HOURS = 168;

  /** How far a stored date may have been moved from the date its rule gives. */
  private static final Duration             MOVE_MARGIN     = Duration.ofDays(1);

  private final AgendaEventConferenceStorage conferenceStorage;

  private final AgendaEventService           agendaEventService;

  public AgendaConferenceEventServiceImpl(AgendaEventConferenceStorage conferenceStorage,
                                          AgendaEventService agendaEventService) {
    this.conferenceStorage = conferenceStorage;
    this.agendaEventService = agendaEventService;
  }

  @Override
  public Event getConferenceEvent(String providerType,
                                  String callId,
                                  ZonedDateTime moment,
                                  int graceHours,
                                  long readerIdentityId) {
    // Checks the inputs in this order, before any storage read; each failure throws with a message
    // key.
    if (StringUtils.isBlank(providerType)) {
      throw new IllegalArgumentException("agenda.conferenceEvent.missingProviderType");
    }
    if (StringUtils.isEmpty(callId)) {
      throw new IllegalArgumentException("agenda.conferenceEvent.missingCallId");
    }
    if (moment == null) {
      throw new IllegalArgumentException("agenda.conferenceEvent.missingMoment");
    }
    if (graceHours < 0) {
      throw new IllegalArgumentException("agenda.conferenceEvent.negativeGrace");
    }
    if (graceHours > MAX_GRACE_HOURS) {
      throw new IllegalArgumentException("agenda.conferenceEvent.graceTooLong");
    }
    // Grace is the time after an event's end during which the call still counts as belonging to
    // it.
    Call call = new Call(providerType, callId, moment, Duration.ofHours(graceHours), readerIdentityId);
    List<Event> events = new ArrayList<>();
    for (EventConferenceMatch match : conferenceStorage.findConferencesHoldingSegment(providerType, "/" + callId, MAX_MATCHES)) {
      // Rechecks each link so that only a whole path segment equal to the id matches; a segment
      // such as "abcd" does not match the call id "abc".
      if (holdsCallId(match.url(), callId)) {
        Event event = findEvent(match.seriesId(), call);
        if (event != null) {
          events.add(event);
        }
      }
    }
    // The first event spanning the moment, in match order, wins. Otherwise the latest one started
    // before the moment is taken; otherwise the earliest, which starts at or after the moment.
    // Null when nothing matched.
    return events.stream()
                 .filter(call::spans)
                 .findFirst()
                 .or(() -> events.stream()
                                 .filter(event -> event.getStart().isBefore(moment))
                                 .reduce((latest, event) -> event.getStart().isAfter(latest.getStart()) ? event : latest))
                 .or(() -> events.stream().min(Comparator.comparing(Event::getStart)))
                 .orElse(null);
  }

  /**
   * @return true when a whole segment of the link's path is the call identifier
   */
  static boolean holdsCallId(String url, String callId) {
    // Cuts the query and fragment first, so an id that appears only after '?' or '#' does not
    // match; the path /r/abc?x=1 gives the segments "", "r" and "abc".
    return url != null && Arrays.asList(url.split("[?#]", 2)[0].split("/")).contains(callId);
  }

  private Event findEvent(long eventId, Call call) {
    // Read without the reader's rights, only to learn whether the event exists and whether it
    // recurs.
    Event stored = agendaEventService.getEventById(eventId);
    if (stored == null) {
      return null;
    }
    // Whether the stored event carries the call itself; a date of the series with no row of its
    // own inherits this result.
    boolean holdsCall = holdsCall(eventId, call);
    if (stored.getRecurrence() != null) {
      // For a recurring event, a date spanning the moment comes first. Without one, the event
      // itself is returned as the reader sees it, but only when it carries the call itself.
      Event occurrence = findOccurrence(stored, holdsCall, call);
      if (occurrence != null) {
        return occurrence;
      }
    }
    return holdsCall ? readerView(eventId, call) : null;
  }

  /**
   * @return the date of the series spanning the moment that the reader may read, which started last
   */
  private Event findOccurrence(Event series, boolean seriesHoldsCall, Call call) {
    Event found = null;
    // Expands the rule dates in UTC over a window widened by one day on each side and by the grace
    // before. A moment at 12:00 with 2 hours of grace scans from 10:00 of the previous day to
    // 12:00 of the next day.
    for (Event ruleDate : Utils.getOccurrences(series,
                                               call.moment().minus(call.grace()).minus(MOVE_MARGIN),
                                               call.moment().plus(MOVE_MARGIN),
                                               ZoneOffset.UTC,
                                               0)) {
      // Reads each rule date again as the reader sees it, which brings in the dates and status
      // stored on the date's own row.
      Event occurrence = readerOccurrence(series.getId(), ruleDate.getOccurrence().getId(), call);
      if (occurrence != null && occurrence.getStatus() != EventStatus.CANCELLED && !occurrence.isMasked()
          && (occurrence.getId() > 0 ? holdsCall(occurrence.getId(), call) : seriesHoldsCall) && call.spans(occurrence)
          && (found == null || occurrence.getStart().isAfter(found.getStart()))) {
        found = occurrence;
      }
    }
    return found;
  }

  private boolean holdsCall(long eventId, Call call) {
    return conferenceStorage.getEventConferences(eventId)
                            .stream()
                            .anyMatch(conference -> call.providerType().equals(conference.getType())
                                && holdsCallId(conference.getUrl(), call.callId()));
  }

  private Event readerView(long eventId, Call call) {
    try {
      // Reads the event with the reader's rights, in UTC; a refusal or a masked view gives null.
      Event event = agendaEventService.getEventById(eventId, ZoneOffset.UTC, call.readerIdentityId());
      return event == null || event.isMasked() ? null : event;
    } catch (IllegalAccessException e) {
      return null;
    }
  }

  private Event readerOccurrence(long seriesId, ZonedDateTime occurrenceId, Call call) {
    try {
      return agendaEventService.getEventOccurrence(seriesId, occurrenceId, ZoneOffset.UTC, call.readerIdentityId());
    } catch (IllegalAccessException e) {
      return null;
    }
  }

  /**
   * Holds the lookup's inputs so that the helpers share one value.
   */
  private record Call(String providerType, String callId, ZonedDateTime moment, Duration grace, long readerIdentityId) {

    /** @return true when the moment lies between the event's start and the grace after its end, both included */
    boolean spans(Event event) {
      return !moment.isBefore(event.getStart()) && !moment.isAfter(event.getEnd().plus(grace));
    }
  }
}
