/*
 * Checks that reading a recurring series by date shows the attendees, answers and seat counters
 * that apply at that date, and that reading it with no date uses the next date. Each test builds a
 * series through the base test's services and rewrites one attendee's rows directly in storage as
 * ranged rows, each with an optional first and last occurrence id. It then reads the event through
 * the RestUtils helpers or a fresh AgendaEventRest and checks what was filled. The setup installs
 * a mocked current application context and a current reader, testuser1, and the teardown clears
 * both.
 */
package org.welvelix.agenda.rest;

import java.net.URI;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeeList;
import org.welvelix.agenda.rest.model.EventAttendeeEntity;
import org.welvelix.agenda.rest.model.EventEntity;
import org.welvelix.agenda.service.BaseAgendaEventTest;
import org.welvelix.agenda.storage.AgendaEventAttendeeStorage;
import org.welvelix.agenda.util.AgendaDateUtils;
import org.welvelix.agenda.util.RestUtils;
import org.welvelix.container.PortalContainer;
import org.welvelix.portal.config.UserPortalConfigService;
import org.welvelix.services.rest.ApplicationContext;
import org.welvelix.services.rest.impl.ApplicationContextImpl;
import org.welvelix.services.security.ConversationState;
import org.welvelix.social.core.identity.model.Identity;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * The read REST endpoints of a series, by the date shown: showing a date must show the attendees and the
 * seats of that date.
 */
public class AgendaEventSeatReadsTest extends BaseAgendaEventTest { // NOSONAR

  /**
   * Storage component used to write attendee rows directly, without the answer logic of the
   * attendee service; looked up again before each test.
   */
  private AgendaEventAttendeeStorage attendeeStorage;

  @Before
  public void setUpRestContext() {
    // Looked up from the base test's container so that rows written here are the ones the attendee
    // service reads back.
    attendeeStorage = (AgendaEventAttendeeStorage) container.getComponentInstanceOfType(AgendaEventAttendeeStorage.class);
    // testuser1, the series creator, is the default reader; tests that check another user's own
    // view switch with readAs.
    readAs(testuser1Identity);
    // A current application context with an empty property map and a fixed base URI is installed
    // before any read, so the REST helpers find one.
    ApplicationContext applicationContext = Mockito.mock(ApplicationContext.class);
    Mockito.when(applicationContext.getProperties()).thenReturn(new HashMap<>());
    Mockito.when(applicationContext.getBaseUri()).thenReturn(URI.create("http://localhost:8080/portal/rest"));
    ApplicationContextImpl.setCurrent(applicationContext);
  }

  @After
  public void tearDownRestContext() {
    // Both current values are set through static setters, so clearing them keeps a mocked context
    // or a switched reader from carrying over into the next test.
    ApplicationContextImpl.setCurrent(null);
    ConversationState.setCurrent(null);
  }

  /**
   * Trace: four dates, indices 0 to 3, and one row from dates[2] with no end date, so dates 0 and
   * 1 have no row for testuser2 and dates 2 and 3 have the accepted row.
   */
  @Test
  public void aDateShowsNobodyWhenTheSeriesOnlyRowIsRangedAwayFromIt() throws Exception { // NOSONAR
    // The only row of the attendee starts at the third date: the attendee is shown from that date on, and
    // neither on an earlier date nor in the list filled for an earlier date.
    Event series = series(LocalDate.now().plusDays(60).atTime(9, 0).atZone(ZoneOffset.UTC), 4, testuser2Identity);
    // Occurrence ids of the four dates in start order, used below both as range bounds and as the
    // dates read.
    List<ZonedDateTime> dates = occurrenceIds(series);
    // Only the range and the response of this row are read; replaceRows rebuilds it with the event
    // id, the identity and a response date.
    replaceRows(series.getId(),
                testuser2Identity,
                new EventAttendee(0L, 0L, 0L, dates.get(2), null, EventAttendeeResponse.ACCEPTED, null));

    Assert.assertEquals(List.of(), identitiesOf(entityOf(series, dates.get(0), "attendees")));
    Assert.assertEquals(List.of(testuser2Identity.getId()), identitiesOf(entityOf(series, dates.get(2), "attendees")));
    Assert.assertEquals(List.of(testuser2Identity.getId()), identitiesOf(entityOf(series, dates.get(3), "attendees")));

    // Read at dates[0] with the "conferences" expand, then filled the way a list of events is
    // filled, from a map of attendee lists keyed by series id.
    EventEntity listed = entityOf(series, dates.get(0), "conferences");
    Map<Long, EventAttendeeList> attendeesBySeries = new HashMap<>();
    attendeesBySeries.put(series.getId(), agendaEventAttendeeService.getEventAttendees(series.getId()));
    RestUtils.fillAttendees(identityManager,
                            agendaEventAttendeeService,
                            listed,
                            dates.get(0),
                            attendeesBySeries,
                            0L);
    // The list path must apply the same date ranges as the single read: testuser2's only row
    // starts after dates[0], so nobody is shown.
    Assert.assertEquals(List.of(), identitiesOf(listed));
  }

  /**
   * Trace: the series starts ten days before today, and the decline covers every date from start
   * plus five days, which is five days ago. Every date still to come, the next one included,
   * therefore carries DECLINED rather than the earlier ACCEPTED.
   */
  @Test
  public void aSeriesReadWithNoDateShowsEachAttendeeOnceAtItsNextDate() throws Exception { // NOSONAR
    // No date shown, on a series that started a while ago: each attendee is shown once, with their answer
    // at the next date, for all attendees as for the user's own response.
    ZonedDateTime start = LocalDate.now().minusDays(10).atTime(9, 0).atZone(ZoneOffset.UTC);
    Event series = series(start, 20, testuser2Identity, testuser3Identity);
    agendaEventAttendeeService.sendEventResponse(series.getId(),
                                                 id(testuser2Identity),
                                                 EventAttendeeResponse.ACCEPTED);
    agendaEventAttendeeService.sendUpcomingEventResponse(series.getId(),
                                                         start.plusDays(5),
                                                         id(testuser2Identity),
                                                         EventAttendeeResponse.DECLINED);

    // A null date makes entityOf read the whole event by id, with no occurrence.
    EventEntity all = entityOf(series, null, "attendees");
    // Sorted because the order of attendees in the entity is not part of the rule checked.
    Assert.assertEquals(List.of(testuser2Identity.getId(), testuser3Identity.getId()),
                        identitiesOf(all).stream().sorted().toList());
    Assert.assertEquals(EventAttendeeResponse.DECLINED, responseOf(all, testuser2Identity));

    // With testuser2 as reader, the "response" expand is expected to return only that reader's own
    // attendee entry.
    readAs(testuser2Identity);
    EventEntity own = entityOf(series, null, "response");
    Assert.assertEquals(List.of(testuser2Identity.getId()), identitiesOf(own));
    Assert.assertEquals(EventAttendeeResponse.DECLINED, responseOf(own, testuser2Identity));
  }

  /**
   * Contrast with the first test: reading dates[0] there showed nobody, while the same ranged row
   * read with no date still lists the attendee, whose answer at the next date is NEEDS_ACTION.
   */
  @Test
  public void aSeriesReadWithNoDateShowsAnAttendeeAnsweringFromALaterDateWithNoAnswer() throws Exception { // NOSONAR
    // Read with no date: an attendee who only answered a later date is still shown, with no answer.
    Event series = series(LocalDate.now().plusDays(60).atTime(9, 0).atZone(ZoneOffset.UTC),
                          4,
                          testuser2Identity,
                          testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    replaceRows(series.getId(),
                testuser3Identity,
                new EventAttendee(0L, 0L, 0L, dates.get(2), null, EventAttendeeResponse.ACCEPTED, null));

    EventEntity all = entityOf(series, null, "attendees");
    Assert.assertEquals(List.of(testuser2Identity.getId(), testuser3Identity.getId()),
                        identitiesOf(all).stream().sorted().toList());
    // The next date is dates[0], sixty days ahead, and testuser3's accepted row starts only at
    // dates[2].
    Assert.assertEquals(EventAttendeeResponse.NEEDS_ACTION, responseOf(all, testuser3Identity));

    readAs(testuser3Identity);
    EventEntity own = entityOf(series, null, "response");
    Assert.assertEquals(List.of(testuser3Identity.getId()), identitiesOf(own));
    Assert.assertEquals(EventAttendeeResponse.NEEDS_ACTION, responseOf(own, testuser3Identity));
  }

  @Test
  public void theDetailReadsCountTheSeatsOfTheDateShown() throws Exception { // NOSONAR
    // The detail reads count the seats of the date shown, and the reader's waiting list position at that
    // date.
    Event series = series(LocalDate.now().plusDays(60).atTime(9, 0).atZone(ZoneOffset.UTC),
                          4,
                          testuser1Identity,
                          testuser2Identity);
    // Rows at dates[1]: testuser1 WAITING from its whole-series row; testuser2 has a declined row
    // ending at dates[1] and an accepted row starting there. The counts below expect only the
    // accepted row to apply at dates[1].
    List<ZonedDateTime> dates = occurrenceIds(series);
    // A user waiting on the whole series.
    replaceRows(series.getId(),
                testuser1Identity,
                new EventAttendee(0L, 0L, 0L, null, null, EventAttendeeResponse.WAITING, null));
    // An attendee who declined until the second date and accepted from it.
    replaceRows(series.getId(),
                testuser2Identity,
                new EventAttendee(0L, 0L, 0L, null, dates.get(1), EventAttendeeResponse.DECLINED, null),
                new EventAttendee(0L, 0L, 0L, dates.get(1), null, EventAttendeeResponse.ACCEPTED, null));

    AgendaEventRest eventRest = eventRest();
    // The REST endpoint takes the date as an RFC 3339 string.
    String dateOfDetail = AgendaDateUtils.toRFC3339Date(dates.get(1));

    Response occurrence = eventRest.getEventOccurrence(series.getId(), dateOfDetail, null, null);
    EventEntity atSecondDate = (EventEntity) occurrence.getEntity();
    // Accepted 1 is testuser2 from dates[1], waiting 1 is testuser1, whose position 1 is that of
    // the current reader.
    Assert.assertEquals(1L, atSecondDate.getAcceptedCount());
    Assert.assertEquals(1L, atSecondDate.getWaitingCount());
    Assert.assertEquals(Integer.valueOf(1), atSecondDate.getWaitingListPosition());

    // Read by id, with no date, the counters are those of the next date.
    Response whole = eventRest.getEventById(series.getId(), null, null, false);
    // With no date the next date is dates[0], where testuser2 still declines: accepted drops to 0,
    // and testuser1 still waits on every date.
    EventEntity atNextDate = (EventEntity) whole.getEntity();
    Assert.assertEquals(0L, atNextDate.getAcceptedCount());
    Assert.assertEquals(1L, atNextDate.getWaitingCount());

    // testuser2 is not waiting at this date, so has no waiting list position.
    readAs(testuser2Identity);
    EventEntity readByAnother = (EventEntity) eventRest.getEventOccurrence(series.getId(),
                                                                           dateOfDetail,
                                                                           null,
                                                                           null)
                                                       .getEntity();
    // Same date and same counts, but the position belongs to the reader, and testuser2 has no
    // waiting row.
    Assert.assertNull(readByAnother.getWaitingListPosition());
  }

  /**
   * Trace: at the last date, tomorrow, only testuser2 has accepted, giving 1. Yesterday testuser3
   * and testuser4 had accepted, giving 2, so a count of 1 shows the read counts the last date, the
   * only one after today.
   */
  @Test
  public void theFirstDateReadCountsTheLastDateWhenNoOtherIsLeft() throws Exception { // NOSONAR
    // The last date is the only one left after today: the series read by id counts the seats of that date,
    // before and after it is saved as an exceptional occurrence.
    ZoneId brisbane = ZoneId.of("Australia/Brisbane");
    // Dates are built in the Brisbane zone so that the local days three days ago, yesterday and
    // tomorrow follow that zone, not UTC.
    ZonedDateTime start = LocalDate.now(brisbane).minusDays(3).atTime(8, 0).atZone(brisbane);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setTimeZoneId(brisbane);
    // The until date is cleared so that the count of 3 alone bounds the series.
    event.getRecurrence().setUntil(null);
    event.getRecurrence().setCount(3);
    // Every other day, three dates: three days ago, yesterday and tomorrow.
    event.getRecurrence().setInterval(2);
    Event series = createEvent(event,
                               id(testuser1Identity),
                               testuser2Identity,
                               testuser3Identity,
                               testuser4Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    // The test relies on exactly three dates, which occurrenceIds finds inside its window of one
    // day before to thirty days after the start.
    Assert.assertEquals("three dates, two days apart, the last one tomorrow in Brisbane", 3, dates.size());
    ZonedDateTime lastDate = dates.get(2);
    // An attendee who declined until the last date and accepted from it.
    replaceRows(series.getId(),
                testuser2Identity,
                new EventAttendee(0L, 0L, 0L, null, lastDate, EventAttendeeResponse.DECLINED, null),
                new EventAttendee(0L, 0L, 0L, lastDate, null, EventAttendeeResponse.ACCEPTED, null));
    // Two attendees who accepted until the last date and declined from it.
    for (Identity identity : List.of(testuser3Identity, testuser4Identity)) {
      // Each of testuser3 and testuser4 gets the same pair of rows, so yesterday counts two
      // accepted and tomorrow none from them.
      replaceRows(series.getId(),
                  identity,
                  new EventAttendee(0L, 0L, 0L, null, lastDate, EventAttendeeResponse.ACCEPTED, null),
                  new EventAttendee(0L, 0L, 0L, lastDate, null, EventAttendeeResponse.DECLINED, null));
    }
    AgendaEventRest eventRest = eventRest();
    // Read by id with no date; the counts must be those of the last date even though earlier dates
    // exist.
    Response beforeItsRow = eventRest.getEventById(series.getId(), null, null, true);
    Assert.assertEquals(200, beforeItsRow.getStatus());
    Assert.assertEquals(1L, ((EventEntity) beforeItsRow.getEntity()).getAcceptedCount());
    // Stores the last date as its own exceptional occurrence, and the read that follows must still
    // count one accepted seat at that date.
    agendaEventService.saveEventExceptionalOccurrence(series.getId(), lastDate);
    Response afterItsRow = eventRest.getEventById(series.getId(), null, null, true);
    Assert.assertEquals(200, afterItsRow.getStatus());
    Assert.assertEquals(1L, ((EventEntity) afterItsRow.getEntity()).getAcceptedCount());
  }

  /**
   * testuser2 has accepted the whole series, so an unmasked entity would count one seat; the mask
   * must bring the count to 0.
   */
  @Test
  public void aMaskedEventShowsNoSeats() throws Exception { // NOSONAR
    // A masked event shows no seat counters.
    Event series = series(LocalDate.now().plusDays(60).atTime(9, 0).atZone(ZoneOffset.UTC),
                          4,
                          testuser2Identity);
    replaceRows(series.getId(),
                testuser2Identity,
                new EventAttendee(0L, 0L, 0L, null, null, EventAttendeeResponse.ACCEPTED, null));

    // The "conferences" expand gives an entity for the series with no date, and the mask is set on
    // that entity only, not on the stored event.
    EventEntity masked = entityOf(series, null, "conferences");
    masked.setMasked(true);
    RestUtils.fillSeatCounts(agendaEventAttendeeService, masked, id(testuser1Identity));
    Assert.assertEquals(0L, masked.getAcceptedCount());
  }

  @Test
  public void aDateOfNoSeriesIsNotFound() {
    // Long.MAX_VALUE is used as the id of a series that does not exist; the endpoint answers 404
    // rather than throwing.
    Response occurrence = eventRest().getEventOccurrence(Long.MAX_VALUE, "2027-03-15T09:00:00Z", null, "UTC");
    Assert.assertEquals(404, occurrence.getStatus());
  }

  /**
   * Builds the REST resource over the base test's services; the portal config service and the
   * portal container are mocks with no stubbed behavior.
   */
  private AgendaEventRest eventRest() {
    return new AgendaEventRest(identityManager,
                               Mockito.mock(UserPortalConfigService.class),
                               agendaCalendarService,
                               agendaEventService,
                               agendaEventConferenceService,
                               agendaRemoteEventService,
                               agendaEventDatePollService,
                               agendaEventReminderService,
                               agendaEventAttendeeService,
                               Mockito.mock(PortalContainer.class));
  }

  /**
   * A series in UTC created by testuser1 with the given attendees, one hour long, bounded by count
   * alone since the until date is cleared.
   */
  private Event series(ZonedDateTime start, int count, Identity... attendees) throws Exception {
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setTimeZoneId(ZoneOffset.UTC);
    event.getRecurrence().setUntil(null);
    event.getRecurrence().setCount(count);
    return createEvent(event, id(testuser1Identity), attendees);
  }

  private List<ZonedDateTime> occurrenceIds(Event series) {
    // Re-read from the service so the start and time zone are the stored values, not those of the
    // instance passed in.
    Event stored = agendaEventService.getEventById(series.getId());
    ZonedDateTime start = stored.getStart();
    // Lists the occurrences between one day before the start and thirty days after it, and keeps
    // each occurrence id; dates beyond that window are not returned.
    return agendaEventService
                             .getEventOccurrencesInPeriod(stored,
                                                          start.minusDays(1),
                                                          start.plusDays(30),
                                                          stored.getTimeZoneId(),
                                                          0)
                             .stream()
                             .map(occurrence -> occurrence.getOccurrence().getId())
                             .collect(Collectors.toList());
  }

  // Replaces the stored rows of an attendee with the given ranges and responses, all answered two hours ago.
  private void replaceRows(long eventId, Identity identity, EventAttendee... rows) {
    // One response date, two hours ago, for all the rows written in this call.
    ZonedDateTime responseDate = ZonedDateTime.now(ZoneOffset.UTC).minusHours(2);
    // Removes every stored row of this identity on the event first; with no rows given, the
    // attendee is left with none.
    agendaEventAttendeeService.getEventAttendees(eventId)
                              .getEventAttendees(id(identity))
                              .forEach(existingRow -> attendeeStorage.removeEventAttendee(existingRow.getId()));
    for (EventAttendee row : rows) {
      // Each row is rebuilt with a new id of 0, the event, the identity and the common response
      // date; only its range and response come from the argument.
      attendeeStorage.saveEventAttendee(new EventAttendee(0L,
                                                          eventId,
                                                          id(identity),
                                                          row.getFromOccurrenceId(),
                                                          row.getUntilOccurrenceId(),
                                                          row.getResponse(),
                                                          responseDate),
                                        eventId);
    }
  }

  private EventEntity entityOf(Event series, ZonedDateTime date, String expand) throws Exception {
    // With a date, the occurrence at that date is read in UTC for testuser1, whatever reader
    // readAs set.
    Event event = date == null ? agendaEventService.getEventById(series.getId())
                               : agendaEventService
                                                   .getEventOccurrence(series.getId(),
                                                                       date,
                                                                       ZoneOffset.UTC,
                                                                       id(testuser1Identity));
    // The entity is built with a single expand, and the same date is passed so that attendees and
    // counters are chosen for that date, or for the whole event when it is null.
    return RestUtils.getEventEntity(identityManager,
                                    agendaCalendarService,
                                    agendaEventService,
                                    agendaRemoteEventService,
                                    agendaEventDatePollService,
                                    agendaEventReminderService,
                                    agendaEventConferenceService,
                                    agendaEventAttendeeService,
                                    event,
                                    date,
                                    ZoneOffset.UTC,
                                    List.of(expand));
  }

  private void readAs(Identity identity) {
    // The reader is identified by the remote id of the social identity, not by its numeric id.
    ConversationState.setCurrent(new ConversationState(new org.welvelix.services.security.Identity(identity.getRemoteId())));
  }

  private static List<String> identitiesOf(EventEntity eventEntity) {
    // An entity whose attendees were never filled gives an empty list, so it compares equal to
    // List.of().
    return eventEntity.getAttendees() == null ? List.of()
                                              : eventEntity.getAttendees()
                                                           .stream()
                                                           .map(attendee -> attendee.getIdentity().getId())
                                                           .toList();
  }

  private static EventAttendeeResponse responseOf(EventEntity eventEntity, Identity identity) {
    // Takes the first entry for the identity; if the identity is not listed, orElseThrow raises
    // NoSuchElementException and fails the test.
    return eventEntity.getAttendees()
                      .stream()
                      .filter(attendee -> attendee.getIdentity().getId().equals(identity.getId()))
                      .map(EventAttendeeEntity::getResponse)
                      .findFirst()
                      .orElseThrow();
  }

  private static long id(Identity identity) {
    // Identity ids are numeric strings here; any other id throws NumberFormatException.
    return Long.parseLong(identity.getId());
  }
}
