/*
 * Tests the service that finds the agenda event a video call belongs to, from a provider type, a
 * call identifier, a moment, a grace in hours and a reader. Each test builds events with the
 * helper factories at the end and stubs the conference storage to return the events whose links
 * hold the call's segment. It stubs the event service to return events or occurrences, or to throw
 * IllegalAccessException for an unreadable one. It then asserts whether a single event, a series,
 * one occurrence or null comes back. The stubs read storedOccurrences and ownLinks when they are
 * called, so a test can fill those maps after setUp and before querying.
 */
package org.welvelix.agenda.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvelix.agenda.constant.EventRecurrenceFrequency;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventConference;
import org.welvelix.agenda.model.EventConferenceMatch;
import org.welvelix.agenda.model.EventOccurrence;
import org.welvelix.agenda.model.EventRecurrence;
import org.welvelix.agenda.storage.AgendaEventConferenceStorage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AgendaConferenceEventServiceImplTest {

  /**
   * Provider type passed to the service and given to every stubbed EventConference; a link stored
   * under any other type is not counted.
   */
  private static final String JITSI                 = "jitsi";

  /**
   * The stubbed storage pre-filter only answers the segment "/" + CALL_ID with a limit of 200, so
   * the service is expected to query with exactly those arguments.
   */
  private static final String CALL_ID               = "g_space-abc";

  /**
   * Holds CALL_ID as a whole path segment followed by a query string, the form holdsCallId
   * accepts.
   */
  private static final String LINK                  = "https://host/jitsi/meet/g_space-abc?inviteId=1";

  /** The grace most tests use, in hours. */
  private static final int    GRACE                 = 12;

  /**
   * The reader identifier; the reader-checked stubs match on it, so a call made for another reader
   * would get Mockito's default of null.
   */
  private static final long   READER                = 7L;

  /**
   * Identifier of the non-recurring event used by the single-event tests.
   */
  private static final long   SINGLE                = 10L;

  /**
   * Identifier of the recurring series; occurrence() also sets it as every occurrence's parent.
   */
  private static final long   SERIES                = 20L;

  /**
   * Identifier of a persistent occurrence; its positive value makes occurrence() flag it as
   * stored, unlike computed ones with id 0.
   */
  private static final long   STORED                = 21L;

  /** The day the moments of the tests fall on. */
  private static final LocalDate DAY                = LocalDate.of(2026, 10, 27);

  /**
   * Mocked storage of conference links, replaced in every setUp.
   */
  private AgendaEventConferenceStorage   conferenceStorage;

  /**
   * Mocked event service giving both the unchecked read by id and the reader-checked reads of
   * events and occurrences.
   */
  private AgendaEventService             agendaEventService;

  /**
   * The service under test, built anew in every setUp over the two mocks.
   */
  private AgendaConferenceEventServiceImpl service;

  /** The persistent occurrences, as {@code getEventOccurrence} returns them, keyed by the
   *  epoch milliseconds of the occurrence identifier. */
  private Map<Long, Event>               storedOccurrences;

  /** The link each event holds, in place of {@link #LINK}. */
  private Map<Long, String>              ownLinks;

  @BeforeEach
  void setUp() {
    // Fresh mocks each time, so a test that calls setUp again, as the time zone loop does, drops
    // every earlier stub.
    conferenceStorage = mock(AgendaEventConferenceStorage.class);
    agendaEventService = mock(AgendaEventService.class);
    service = new AgendaConferenceEventServiceImpl(conferenceStorage, agendaEventService);

    // Reset together with the mocks, because the stubs below read these maps at call time.
    storedOccurrences = new HashMap<>();
    ownLinks = new HashMap<>();

    // Every event holds one jitsi link: LINK, unless ownLinks says otherwise.
    when(conferenceStorage.getEventConferences(anyLong())).thenAnswer(invocation -> {
      // The answer runs on each call, so a link put into ownLinks after setUp is still seen; a
      // later when() for a given id, as in the provider type test, takes precedence over this one.
      long eventId = invocation.getArgument(0);
      // The conference's own identifier is always 1; only the event identifier, type and link
      // matter to these tests.
      return List.of(new EventConference(1L, eventId, JITSI, ownLinks.getOrDefault(eventId, LINK),
                                         null, null, null));
    });
  }

  // ---------- the match alone ----------

  @Test
  void aLinkRefersToTheCallOnlyThroughAWholeSegment() {
    // A reference is the identifier as a whole path segment, ending the link or followed by '?',
    // '#' or '/'.
    assertTrue(AgendaConferenceEventServiceImpl.holdsCallId("https://h/jitsi/meet/abc", "abc"));
    assertTrue(AgendaConferenceEventServiceImpl.holdsCallId("https://h/jitsi/meet/abc?inviteId=1", "abc"));
    assertTrue(AgendaConferenceEventServiceImpl.holdsCallId("https://h/jitsi/meet/abc#x", "abc"));
    assertTrue(AgendaConferenceEventServiceImpl.holdsCallId("https://h/jitsi/meet/abc/join", "abc"));
    // The first segment "abcd" only starts with "abc", yet the scan goes on and accepts the later
    // whole segment.
    assertTrue(AgendaConferenceEventServiceImpl.holdsCallId("https://h/abcd/meet/abc", "abc"),
               "a later whole segment counts when an earlier one only starts with the identifier");
    // the longer identifiers that merely start with the asked one are not references to it
    assertFalse(AgendaConferenceEventServiceImpl.holdsCallId("https://h/jitsi/meet/abcd", "abc"));
    // The identifier must begin right after a '/': "xabc" merely ends with it.
    assertFalse(AgendaConferenceEventServiceImpl.holdsCallId("https://h/jitsi/meet/xabc", "abc"));
    // A null link is answered false rather than throwing.
    assertFalse(AgendaConferenceEventServiceImpl.holdsCallId(null, "abc"));
  }

  /**
   * The storage pre-filter matches "/g_space-abc" as a prefix of "g_space-abcd", so the service
   * must re-check each link with the whole-segment rule and drop this one before reading any
   * event.
   */
  @Test
  void aLongerCallIdentifierFindsNothing() throws Exception {
    // the store's own pre-filter matched the link, in which the call's name is a mere prefix
    when(conferenceStorage.findConferencesHoldingSegment(JITSI, "/g_space-abc", 200))
            .thenReturn(List.of(new EventConferenceMatch("https://host/jitsi/meet/g_space-abcd", SINGLE)));

    Event answer = service.getConferenceEvent(JITSI, CALL_ID, at(ZoneOffset.UTC, 10, 30), GRACE, READER);

    assertNull(answer); // the stored link does not hold this call
    // anyLong() covers the unchecked one-argument read: no event is even loaded for a rejected
    // link.
    verify(agendaEventService, never()).getEventById(anyLong());
  }

  // ---------- the single non-recurring event ----------

  @Test
  void aReadableSingleEventIsAnsweredWheneverTheCallWasHeld() throws Exception {
    // Starts at 10:00 UTC on DAY and, through single(), ends at 11:00.
    Event single = single(SINGLE, at(ZoneOffset.UTC, 10, 0));
    matches(SINGLE);
    stored(single);
    // The reader-checked read; stored() only stubs the unchecked read by id.
    when(agendaEventService.getEventById(SINGLE, ZoneOffset.UTC, READER)).thenReturn(single);

    // within the grace
    assertSame(single, service.getConferenceEvent(JITSI, CALL_ID, at(ZoneOffset.UTC, 10, 30), GRACE, READER));
    // and long after its end
    assertSame(single, service.getConferenceEvent(JITSI, CALL_ID, at(ZoneOffset.UTC, 10, 30).plusDays(3), GRACE, READER));
  }

  @Test
  void anEventTheReaderCannotReadAnswersNothing() throws Exception {
    matches(SINGLE);
    stored(single(SINGLE, at(ZoneOffset.UTC, 10, 0)));
    // The service turns the reader's denial into a null answer rather than letting the exception
    // through.
    when(agendaEventService.getEventById(SINGLE, ZoneOffset.UTC, READER)).thenThrow(new IllegalAccessException());

    assertNull(service.getConferenceEvent(JITSI, CALL_ID, at(ZoneOffset.UTC, 10, 30), GRACE, READER));
  }

  @Test
  void anEventReadAsBusyTimeAnswersNothing() throws Exception {
    Event masked = single(SINGLE, at(ZoneOffset.UTC, 10, 0));
    // Only the reader's copy is masked; the unchecked copy stored below is not, so the masked flag
    // must be read from the reader-checked result.
    masked.setMasked(true);

    matches(SINGLE);
    stored(single(SINGLE, at(ZoneOffset.UTC, 10, 0)));
    when(agendaEventService.getEventById(SINGLE, ZoneOffset.UTC, READER)).thenReturn(masked);

    assertNull(service.getConferenceEvent(JITSI, CALL_ID, at(ZoneOffset.UTC, 10, 30), GRACE, READER));
  }

  // ---------- the recurring series: the moment, on every day of the cycle ----------

  @Test
  void theOccurrenceOfTheMomentIsAnsweredInEveryTimeZone() throws Exception {
    // zones on both sides of UTC
    for (String zone : List.of("UTC", "Europe/Paris", "America/New_York", "Asia/Tokyo",
                               "Australia/Sydney", "Pacific/Auckland")) {
      // Rebuilds the mocks, maps and service for each zone, so stubs of the previous zone cannot
      // answer.
      setUp();
      ZoneId zoneId = ZoneId.of(zone);
      // Daily at 09:00 local time, one hour long, starting seven days before DAY in that zone.
      Event series = daily(zoneId, 9);
      readableSeries(series);

      // 09:30 local time, inside that day's occurrence.
      Event answer = service.getConferenceEvent(JITSI, CALL_ID, at(zoneId, 9, 30), GRACE, READER);

      assertNotNull(answer, zone);
      assertNotNull(answer.getOccurrence(), zone + ": an occurrence, not the series");
      // Instants are compared because the occurrence's start may carry another zone than the
      // moment.
      assertEquals(at(zoneId, 9, 0).toInstant(), answer.getStart().toInstant(),
                   zone + ": the occurrence of the moment's day");
    }
  }

  @Test
  void anEarlyMorningOccurrenceIsFound() throws Exception {
    // midnight in Tokyo falls on the day before in UTC
    ZoneId tokyo = ZoneId.of("Asia/Tokyo");
    // Tokyo is nine hours ahead of UTC, so 00:00 there on DAY is 15:00 UTC on the day before; the
    // service must find the occurrence by the local day, not by the UTC date.
    Event series = daily(tokyo, 0); // three in the afternoon of the day before in UTC

    readableSeries(series);

    Event answer = service.getConferenceEvent(JITSI, CALL_ID, at(tokyo, 0, 30), GRACE, READER);

    assertNotNull(answer.getOccurrence());
    assertEquals(at(tokyo, 0, 0).toInstant(), answer.getStart().toInstant());
  }

  @Test
  void theGracePeriodIsTheCallers() throws Exception {
    Event series = daily(ZoneOffset.UTC, 9);
    readableSeries(series);

    // The day's occurrence runs from 09:00 to 10:00 UTC.
    ZonedDateTime end = at(ZoneOffset.UTC, 10, 0); // the end of the day's occurrence

    // within the caller's twelve hours, and within a three-hour one
    assertNotNull(service.getConferenceEvent(JITSI, CALL_ID, end.plusHours(12), 12, READER).getOccurrence());
    assertNotNull(service.getConferenceEvent(JITSI, CALL_ID, end.plusHours(3), 3, READER).getOccurrence());

    // 13:01 is one minute past the three-hour grace and the next occurrence starts at 09:00 the
    // day after, so the series itself, which has no occurrence, is answered.
    assertNull(service.getConferenceEvent(JITSI, CALL_ID, end.plusHours(3).plusMinutes(1), 3, READER).getOccurrence(),
               "past the caller's grace, and before the next day's occurrence, the series");

    // At 08:59 with no grace, today's occurrence has not started and yesterday's ended at 10:00
    // the day before, so no occurrence spans the moment.
    assertSame(series, service.getConferenceEvent(JITSI, CALL_ID, at(ZoneOffset.UTC, 8, 59), 0, READER),
               "with no grace, a moment before today's occurrence spans nothing");
  }

  @Test
  void theWindowGrowsWithTheGrace() throws Exception {
    // a weekly series, of which two occurrences sit seven days apart
    Event series = daily(ZoneOffset.UTC, 9);
    // The series starts on the same weekday seven days before DAY, so its weekly occurrences fall
    // on that day and on DAY at 09:00.
    series.getRecurrence().setFrequency(EventRecurrenceFrequency.WEEKLY);

    readableSeries(series);

    // DAY's occurrence ends at 10:00; sixty hours later is 22:00 two days after DAY, and the next
    // occurrence is still four and a half days away.
    ZonedDateTime moment = at(ZoneOffset.UTC, 10, 0).plusHours(60); // two and a half days after the occurrence's end

    // a three-day grace spans the moment from the week's occurrence
    Event answer = service.getConferenceEvent(JITSI, CALL_ID, moment, 72, READER);

    assertNotNull(answer.getOccurrence(), "the occurrence of the week, within a three-day grace");
    assertEquals(at(ZoneOffset.UTC, 9, 0).toInstant(), answer.getStart().toInstant());

    // a grace too short spans no occurrence: the series answers
    assertSame(series, service.getConferenceEvent(JITSI, CALL_ID, moment, 48, READER));
  }

  // ---------- a moved occurrence ----------

  @Test
  void aMovedStoredOccurrenceIsAnsweredAtItsNewTime() throws Exception {
    Event series = daily(ZoneOffset.UTC, 9);
    readableSeries(series);

    // the day's occurrence was moved to two in the afternoon
    Event moved = occurrence(STORED, at(ZoneOffset.UTC, 9, 0), at(ZoneOffset.UTC, 14, 0));
    // Keyed by the original occurrence identifier, 09:00, while the moved occurrence runs from
    // 14:00 to 15:00.
    storedOccurrences.put(at(ZoneOffset.UTC, 9, 0).toInstant().toEpochMilli(), moved);

    // the moment sits in the middle of its new time
    assertSame(moved, service.getConferenceEvent(JITSI, CALL_ID, at(ZoneOffset.UTC, 14, 30), 0, READER));
  }

  @Test
  void anOccurrenceHoldingAnotherCallIsNotAnswered() throws Exception {
    Event series = daily(ZoneOffset.UTC, 9);
    readableSeries(series);

    // a stored occurrence whose link belongs to another call
    Event other = occurrence(STORED, at(ZoneOffset.UTC, 9, 0), at(ZoneOffset.UTC, 9, 0));
    storedOccurrences.put(at(ZoneOffset.UTC, 9, 0).toInstant().toEpochMilli(), other);
    // The stored occurrence, running 09:00 to 10:00, links to another call, so
    // getEventConferences(STORED) denies it and the series is the fallback.
    ownLinks.put(STORED, "https://host/jitsi/meet/g_space-other");

    // it is not answered: the series is
    assertSame(series, service.getConferenceEvent(JITSI, CALL_ID, at(ZoneOffset.UTC, 9, 30), 0, READER));
  }

  @Test
  void aSeriesHoldingAnotherCallIsNeitherAnOccurrenceNorAFallback() throws Exception {
    Event series = daily(ZoneOffset.UTC, 9);
    readableSeries(series);
    // The storage still matches SERIES through its pre-filter, but the series' own link names
    // another call.
    ownLinks.put(SERIES, "https://host/jitsi/meet/g_space-other");

    // only the stored occurrence holds this call
    Event own = occurrence(STORED, at(ZoneOffset.UTC, 9, 0), at(ZoneOffset.UTC, 9, 0));
    storedOccurrences.put(at(ZoneOffset.UTC, 9, 0).toInstant().toEpochMilli(), own);

    assertSame(own, service.getConferenceEvent(JITSI, CALL_ID, at(ZoneOffset.UTC, 9, 30), 0, READER));
    // The computed occurrence of the day before has id 0, whose default link would hold this call;
    // the expected null means a computed occurrence is judged by the series' links, and the series
    // is not a fallback either.
    assertNull(service.getConferenceEvent(JITSI, CALL_ID, at(ZoneOffset.UTC, 9, 30).minusDays(1), 0, READER),
               "the day before, the computed occurrence holds the series' call, not this one");
  }

  @Test
  void aLinkOfAnotherTypeDoesNotHoldTheCall() throws Exception {
    Event series = daily(ZoneOffset.UTC, 9);
    readableSeries(series);
    // Overrides the generic answer for the series only: the link holds the call, but its type is
    // "manual", not JITSI.
    when(conferenceStorage.getEventConferences(SERIES))
            .thenReturn(List.of(new EventConference(1L, SERIES, "manual", LINK, null, null, null)));

    assertNull(service.getConferenceEvent(JITSI, CALL_ID, at(ZoneOffset.UTC, 9, 30), 0, READER));
  }

  @Test
  void aCancelledOccurrenceIsSkipped() throws Exception {
    Event series = daily(ZoneOffset.UTC, 9);
    readableSeries(series);

    Event cancelled = occurrence(STORED, at(ZoneOffset.UTC, 9, 0), at(ZoneOffset.UTC, 9, 0));
    // A stored occurrence marked cancelled at the moment is passed over and the series answers
    // instead.
    cancelled.setStatus(EventStatus.CANCELLED);
    storedOccurrences.put(at(ZoneOffset.UTC, 9, 0).toInstant().toEpochMilli(), cancelled);

    assertSame(series, service.getConferenceEvent(JITSI, CALL_ID, at(ZoneOffset.UTC, 9, 30), 0, READER));
  }

  @Test
  void anOccurrenceReadAsBusyTimeIsSkipped() throws Exception {
    Event series = daily(ZoneOffset.UTC, 9);
    readableSeries(series);

    Event masked = occurrence(STORED, at(ZoneOffset.UTC, 9, 0), at(ZoneOffset.UTC, 9, 0));
    // An occurrence the reader can only see as busy time is passed over like a cancelled one.
    masked.setMasked(true);
    storedOccurrences.put(at(ZoneOffset.UTC, 9, 0).toInstant().toEpochMilli(), masked);

    assertSame(series, service.getConferenceEvent(JITSI, CALL_ID, at(ZoneOffset.UTC, 9, 30), 0, READER));
  }

  @Test
  void aReaderOfOneOccurrenceOnlyGetsThatOccurrence() throws Exception {
    Event series = daily(ZoneOffset.UTC, 9);
    matches(SERIES);
    stored(series);
    // The reader may not read the series itself, which rules it out as a fallback.
    when(agendaEventService.getEventById(SERIES, ZoneOffset.UTC, READER)).thenThrow(new IllegalAccessException());

    // the reader is invited to the day's occurrence only
    Event invited = occurrence(STORED, at(ZoneOffset.UTC, 9, 0), at(ZoneOffset.UTC, 9, 0));
    // Only the occurrence of DAY at 09:00 is readable; asking for any other occurrence identifier
    // throws.
    when(agendaEventService.getEventOccurrence(eq(SERIES), any(), eq(ZoneOffset.UTC), eq(READER)))
                .thenAnswer(invocation -> {
                  ZonedDateTime occurrenceId = invocation.getArgument(1);
                  if (occurrenceId.toInstant().equals(at(ZoneOffset.UTC, 9, 0).toInstant())) {
                    return invited;
                  }
                  throw new IllegalAccessException();
                });

    assertSame(invited, service.getConferenceEvent(JITSI, CALL_ID, at(ZoneOffset.UTC, 9, 30), GRACE, READER));
    // Two days later the occurrence of that day is denied and the series is unreadable, so nothing
    // is answered.
    assertNull(service.getConferenceEvent(JITSI, CALL_ID, at(ZoneOffset.UTC, 9, 30).plusDays(2), GRACE, READER));
  }

  // ---------- before, after, and between: whole events ----------

  @Test
  void beforeEveryEventTheOneStartingFirstIsAnswered() throws Exception {
    // Monday is the day before DAY at 10:00 and Tuesday is DAY at 10:00, each event lasting one
    // hour.
    ZonedDateTime monday = at(ZoneOffset.UTC, 10, 0).minusDays(1);
    ZonedDateTime tuesday = at(ZoneOffset.UTC, 10, 0);

    Event early = single(10L, monday);
    Event late = single(11L, tuesday);

    // the store returns them late-first
    matches(11L, 10L);
    stored(early);
    stored(late);
    when(agendaEventService.getEventById(10L, ZoneOffset.UTC, READER)).thenReturn(early);
    when(agendaEventService.getEventById(11L, ZoneOffset.UTC, READER)).thenReturn(late);

    // Three days before both events, the earlier start wins over the storage's order.
    assertSame(early, service.getConferenceEvent(JITSI, CALL_ID, monday.minusDays(3), GRACE, READER),
               "the one starting first, not the series the links name first");
  }

  @Test
  void betweenEventsStartingTogetherTheFirstSeriesIsAnswered() throws Exception {
    ZonedDateTime tuesday = at(ZoneOffset.UTC, 10, 0);
    Event first = single(10L, tuesday);
    // Both events start and end at the same time, so only the storage order can decide.
    Event second = single(11L, tuesday);

    // The order of the storage's matches breaks ties between equal starts.
    matches(10L, 11L);
    stored(first);
    stored(second);
    when(agendaEventService.getEventById(10L, ZoneOffset.UTC, READER)).thenReturn(first);
    when(agendaEventService.getEventById(11L, ZoneOffset.UTC, READER)).thenReturn(second);

    // the list's first one wins
    assertSame(first, service.getConferenceEvent(JITSI, CALL_ID, tuesday.plusMinutes(30), GRACE, READER),
               "both span the moment");
    assertSame(first, service.getConferenceEvent(JITSI, CALL_ID, tuesday.minusDays(1), GRACE, READER),
               "both start after it");
  }

  @Test
  void amongSeveralEventsTheOneOfTheMomentWins() throws Exception {
    ZonedDateTime monday = at(ZoneOffset.UTC, 10, 0).minusDays(1);
    ZonedDateTime tuesday = at(ZoneOffset.UTC, 10, 0);

    Event early = single(10L, monday);
    Event late = single(11L, tuesday);

    // Here the storage order and the start order agree.
    matches(10L, 11L); // the store returns them earliest-first
    stored(early);
    stored(late);
    when(agendaEventService.getEventById(10L, ZoneOffset.UTC, READER)).thenReturn(early);
    when(agendaEventService.getEventById(11L, ZoneOffset.UTC, READER)).thenReturn(late);

    // at the moment of each one, that one
    assertSame(early, service.getConferenceEvent(JITSI, CALL_ID, monday.plusMinutes(30), GRACE, READER));
    // Two days after Tuesday both have ended; the late one, started last before the moment, is
    // answered.
    assertSame(late, service.getConferenceEvent(JITSI, CALL_ID, tuesday.plusDays(2), GRACE, READER));

    // Tuesday 08:00 with no grace: the early event ended on Monday at 11:00 and the late one has
    // not begun, so the one started last before the moment wins.
    assertSame(early, service.getConferenceEvent(JITSI, CALL_ID, tuesday.minusHours(2), 0, READER),
               "between the two, the one started last before the moment");

    // Three days before Monday neither has started; the early one is both the first match and the
    // first to start.
    assertSame(early, service.getConferenceEvent(JITSI, CALL_ID, monday.minusDays(3), GRACE, READER),
               "before both, the first one found");
  }

  // ---------- the rejections ----------

  @Test
  void badInputsAreRefused() {
    ZonedDateTime moment = at(ZoneOffset.UTC, 10, 0);

    // Each check's message is a key; a blank provider type of one space is refused like an empty
    // one.
    assertEquals("agenda.conferenceEvent.missingProviderType",
                 assertThrows(IllegalArgumentException.class,
                              () -> service.getConferenceEvent(" ", CALL_ID, moment, GRACE, READER)).getMessage());
    assertEquals("agenda.conferenceEvent.missingCallId",
                 assertThrows(IllegalArgumentException.class,
                              () -> service.getConferenceEvent(JITSI, "", moment, GRACE, READER)).getMessage());
    assertEquals("agenda.conferenceEvent.missingMoment",
                 assertThrows(IllegalArgumentException.class,
                              () -> service.getConferenceEvent(JITSI, CALL_ID, null, GRACE, READER)).getMessage());
    assertEquals("agenda.conferenceEvent.negativeGrace",
                 assertThrows(IllegalArgumentException.class,
                              () -> service.getConferenceEvent(JITSI, CALL_ID, moment, -1, READER)).getMessage());
    // 169 hours, one hour more than a week, is refused as too long a grace.
    assertEquals("agenda.conferenceEvent.graceTooLong",
                 assertThrows(IllegalArgumentException.class,
                              () -> service.getConferenceEvent(JITSI, CALL_ID, moment, 169, READER)).getMessage());

    // Every input is checked before the storage is queried.
    verify(conferenceStorage, never()).findConferencesHoldingSegment(anyString(), anyString(), anyInt());
  }

  // ---------- helpers ----------

  private static ZonedDateTime at(ZoneId zone, int hour, int minute) {
    // Places the given local time on the fixed DAY in the given zone, so the same hour means a
    // different instant in each zone.
    return DAY.atTime(LocalTime.of(hour, minute)).atZone(zone);
  }

  private void matches(long... seriesIds) {
    // Each given identifier is paired with LINK, in the order given, which is the order the
    // service sees.
    when(conferenceStorage.findConferencesHoldingSegment(JITSI, "/" + CALL_ID, 200))
            .thenReturn(Arrays.stream(seriesIds)
                              .mapToObj(id -> new EventConferenceMatch(LINK, id))
                              .toList());
  }

  private void stored(Event event) {
    // Stubs only the unchecked read by id; reader-checked reads are stubbed per test.
    when(agendaEventService.getEventById(event.getId())).thenReturn(event);
  }

  private void readableSeries(Event series) throws Exception {
    // Makes the series the storage's only match and readable by READER.
    matches(SERIES);
    stored(series);
    when(agendaEventService.getEventById(SERIES, ZoneOffset.UTC, READER)).thenReturn(series);
    // Any occurrence identifier is answered: a stored occurrence when one is keyed by its epoch
    // milliseconds, otherwise a computed one with id 0 starting at that identifier and lasting one
    // hour.
    when(agendaEventService.getEventOccurrence(eq(SERIES), any(), eq(ZoneOffset.UTC), eq(READER)))
                .thenAnswer(invocation -> {
                  ZonedDateTime occurrenceId = invocation.getArgument(1);
                  Event stored = storedOccurrences.get(occurrenceId.toInstant().toEpochMilli());
                  return stored != null ? stored : occurrence(0L, occurrenceId, occurrenceId);
                });
  }

  private static Event daily(ZoneId zone, int hour) {
    // Starts seven days before DAY at the given local hour, so DAY's occurrence lies after the
    // series' start.
    Event series = single(SERIES, at(zone, hour, 0).minusDays(7));
    series.setTimeZoneId(zone);

    EventRecurrence recurrence = new EventRecurrence();
    recurrence.setFrequency(EventRecurrenceFrequency.DAILY);
    recurrence.setInterval(1);
    series.setRecurrence(recurrence);

    return series;
  }

  private static Event single(long id, ZonedDateTime start) {
    Event event = new Event();
    event.setId(id);
    event.setStart(start);
    // Every event built here lasts exactly one hour from its start.
    event.setEnd(start.plusHours(1));
    event.setTimeZoneId(start.getZone());
    event.setStatus(EventStatus.CONFIRMED);
    return event;
  }

  private static Event occurrence(long id, ZonedDateTime occurrenceId, ZonedDateTime start) {
    Event occurrence = single(id, start);
    occurrence.setParentId(SERIES);
    // The parent is always SERIES; the second flag is true only for a positive id, so occurrences
    // built with id 0 read as computed.
    occurrence.setOccurrence(new EventOccurrence(occurrenceId, id > 0, false));
    return occurrence;
  }
}
