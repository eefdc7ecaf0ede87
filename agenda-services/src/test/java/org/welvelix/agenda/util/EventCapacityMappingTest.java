/*
 * Checks how an event's capacity, the date that capacity was reached and an attendee's response
 * date travel between the REST payloads, the model objects and the stored rows. Each test builds
 * its input with the private helpers, which fix a one-hour event starting at START in UTC. It then
 * runs that input through RestEntityBuilder or EntityMapper, and sometimes back again, and
 * compares the results. The services handed to the REST builders are fresh Mockito mocks with no
 * stubbing, so only the mapping code decides the results. The tests share no state apart from the
 * two constant instants.
 */
package org.welvelix.agenda.util;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.entity.CalendarEntity;
import org.welvelix.agenda.entity.EventAttendeeEntity;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventSearchResult;
import org.welvelix.agenda.rest.model.EventEntity;
import org.welvelix.agenda.rest.model.EventSearchResultEntity;
import org.welvelix.agenda.service.AgendaCalendarService;
import org.welvelix.agenda.service.AgendaEventService;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.rest.entity.IdentityEntity;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

/**
 * The mappings and the relaying of the capacity of an event, of the marker telling it has been reached, and of the
 * order of a waiting list.
 */
class EventCapacityMappingTest {

  /**
   * Start of every event and payload the helpers build; the end is always START plus one hour.
   */
  private static final ZonedDateTime START = ZonedDateTime.of(2026, 9, 21, 9, 0, 0, 0, ZoneOffset.UTC);

  /**
   * Serves as both the capacity-reached date and the attendee response date; it is fifteen hours
   * before START.
   */
  private static final ZonedDateTime REACHED = ZonedDateTime.of(2026, 9, 20, 18, 0, 0, 0, ZoneOffset.UTC);

  @Test
  void theRestPayloadCarriesTheCapacityInAndLeavesAnOmittedOneUnspecified() {
    EventEntity payload = payload();

    // The same payload is mapped twice, with 12 and then with null, to show that a null capacity
    // stays null on the way in. The outbound mapping below turns null into 0, and so does the
    // stored row.
    payload.setCapacity(12);
    Assertions.assertEquals(Integer.valueOf(12), RestEntityBuilder.toEvent(payload).getCapacity());

    payload.setCapacity(null);
    Assertions.assertNull(RestEntityBuilder.toEvent(payload).getCapacity(), "an omitted capacity is not a 0");
  }

  @Test
  void theRestPayloadNeverCarriesTheReachedMarkerIn() {
    EventEntity payload = payload();
    payload.setCapacity(12);

    // A capacity is set but the payload gives no reached date, and toEvent still leaves the
    // model's reached date null.
    Assertions.assertNull(RestEntityBuilder.toEvent(payload).getCapacityReachedDate());
  }

  @Test
  void theRestPayloadCarriesTheCapacityOut() {
    Event event = event();

    event.setCapacity(12);
    Assertions.assertEquals(Integer.valueOf(12), fromEvent(event).getCapacity());

    event.setCapacity(null);
    // On the way out a null capacity is reported as 0, which is also what the stored row holds for
    // an unspecified capacity.
    Assertions.assertEquals(Integer.valueOf(0), fromEvent(event).getCapacity(), "never null on read");
  }

  @Test
  void anOccurrenceShowsTheCapacityOfItsPool() {
    EventEntity series = new EventEntity();
    series.setCapacity(12);

    Event computed = new Event();
    computed.setParentId(41l);
    computed.setCapacity(30); // ignored for a computed occurrence of a series

    // The computed occurrence has a parent id but no id, so effectiveCapacity returns the series'
    // 12 and ignores the occurrence's own 30.
    Assertions.assertEquals(12, RestEntityBuilder.effectiveCapacity(series, computed), "a computed date shows its series' limit");

    Event stored = new Event();
    // Adding an id turns the same kind of occurrence into a stored one, and its own 30 now wins
    // over the series' 12.
    stored.setId(42l);
    stored.setParentId(41l);
    stored.setCapacity(30); // a stored occurrence keeps its own
    Assertions.assertEquals(30, RestEntityBuilder.effectiveCapacity(series, stored), "a stored date shows its own");

    // With no series given, the event's own 30 is used even though it has a parent id.
    Assertions.assertEquals(30, RestEntityBuilder.effectiveCapacity(null, computed), "a standalone event shows its own");
  }

  @Test
  void aSearchResultLeavesTheCapacityUnknown() {
    // The services are mocks, they are not what is under test
    EventSearchResult hit = new EventSearchResult();
    hit.setId(7l);
    hit.setTimeZoneId(ZoneOffset.UTC);
    hit.setStart(START);
    hit.setEnd(START.plusHours(1));
    hit.setCapacity(12);

    EventSearchResultEntity payload =
                                    RestEntityBuilder.fromSearchEvent(Mockito.mock(AgendaCalendarService.class),
                                                                      Mockito.mock(AgendaEventService.class),
                                                                      Mockito.mock(IdentityManager.class),
                                                                      hit,
                                                                      ZoneOffset.UTC);
    // The hit carries a capacity of 12, yet fromSearchEvent leaves the payload's capacity null.
    Assertions.assertNull(payload.getCapacity());
  }

  @Test
  void theStoredRowCarriesTheCapacityAndItsReachedMarker() {
    Event event = event();
    event.setStatus(EventStatus.CONFIRMED);
    event.setCapacity(12);
    event.setCapacityReachedDate(REACHED);

    // The zoned reached date is stored as a java.util.Date of the same instant, which is what the
    // next assertion compares.
    org.welvelix.agenda.entity.EventEntity stored = EntityMapper.toEntity(event);
    Assertions.assertEquals(12, stored.getCapacity());
    Assertions.assertEquals(Date.from(REACHED.toInstant()), stored.getCapacityReachedDate());

    // fill in the fields which the reading of the row needs
    stored.setCalendar(calendarEntity());
    stored.setStartDate(Date.from(START.toInstant()));
    stored.setEndDate(Date.from(START.plusHours(1).toInstant()));
    stored.setCreatedDate(Date.from(START.toInstant()));

    // The read-back is compared by instant, because the Date in the row keeps no zone.
    Event read = EntityMapper.fromEntity(stored);
    Assertions.assertEquals(Integer.valueOf(12), read.getCapacity());
    Assertions.assertEquals(REACHED.toInstant(), read.getCapacityReachedDate().toInstant());

    // a capacity never specified through the rest api arrives as null
    event.setCapacity(null);
    event.setCapacityReachedDate(null);
    // Mapping the model again with both values cleared shows a null capacity stored as 0 and a
    // null reached date stored as null.
    stored = EntityMapper.toEntity(event);
    Assertions.assertEquals(0, stored.getCapacity(), "a capacity not specified is no limit");
    Assertions.assertNull(stored.getCapacityReachedDate());
  }

  @Test
  void theStoredAttendeeRowCarriesTheResponseDate() {
    // The last argument, REACHED, is the response date the stored row is expected to carry.
    EventAttendee attendee = new EventAttendee(5l,
                                               7l,
                                               9l,
                                               START,
                                               null,
                                               EventAttendeeResponse.WAITING,
                                               REACHED);

    EventAttendeeEntity stored = EntityMapper.toEntity(attendee);
    Assertions.assertEquals(Date.from(REACHED.toInstant()), stored.getResponseDate());

    EventAttendee read = EntityMapper.fromEntity(stored, 7l);
    Assertions.assertEquals(REACHED.toInstant(), read.getResponseDate().toInstant());

    // Clearing the column checks that a null response date reads back as null rather than as some
    // default.
    stored.setResponseDate(null);
    Assertions.assertNull(EntityMapper.fromEntity(stored, 7l).getResponseDate(), "a row never answered since stays without");
  }

  @Test
  void theResponseDateGoesOutAndNeverComesIn() throws Exception {
    EventAttendee attendee = new EventAttendee(5l,
                                               7l,
                                               9l,
                                               START,
                                               null,
                                               EventAttendeeResponse.WAITING,
                                               REACHED);

    org.welvelix.agenda.rest.model.EventAttendeeEntity out =
                                                             RestEntityBuilder.fromEventAttendee(Mockito.mock(IdentityManager.class),
                                                                                                 attendee);
    // Outbound, the response date becomes the RFC 3339 string that AgendaDateUtils produces for
    // REACHED.
    Assertions.assertEquals(AgendaDateUtils.toRFC3339Date(REACHED), out.getResponseDate());

    // the payload needs an identity to be read back
    IdentityEntity identity = new IdentityEntity();
    identity.setId("9");
    out.setIdentity(identity);

    // the response date sent by a client is ignored
    EventAttendee in = RestEntityBuilder.toEventAttendee(Mockito.mock(IdentityManager.class), 7l, out);
    // The payload still carries the formatted date, but toEventAttendee drops it.
    Assertions.assertNull(in.getResponseDate(), "the order of a waiting list is never taken from a client");
  }

  // //// HELPERS ////

  private EventEntity fromEvent(Event event) {
    // Each call builds new unstubbed mocks, so fromEvent's result depends only on the event passed
    // in.
    return RestEntityBuilder.fromEvent(Mockito.mock(AgendaCalendarService.class),
                                       Mockito.mock(AgendaEventService.class),
                                       Mockito.mock(IdentityManager.class),
                                       event,
                                       ZoneOffset.UTC);
  }

  private Event event() {
    Event event = new Event();
    event.setId(7l);
    event.setTimeZoneId(ZoneOffset.UTC);
    event.setStart(START);
    event.setEnd(START.plusHours(1));
    return event;
  }

  private EventEntity payload() {
    EventEntity payload = new EventEntity();
    payload.setId(7l);
    // The payload holds the same start, end and zone as event(), but as strings: the zone id and
    // RFC 3339 dates.
    payload.setTimeZoneId(ZoneOffset.UTC.getId());
    payload.setStart(AgendaDateUtils.toRFC3339Date(START));
    payload.setEnd(AgendaDateUtils.toRFC3339Date(START.plusHours(1)));
    return payload;
  }

  private CalendarEntity calendarEntity() {
    CalendarEntity calendar = new CalendarEntity();
    // Only the id is set; the read in the storage test gets no other calendar field.
    calendar.setId(10l);
    return calendar;
  }

}
