/*
 * Runs the attendee DAO against a fresh in-memory HSQLDB database for each test, with the schema
 * built by the changelog update before the persistence unit opens on the same URL. Setup persists
 * one calendar. Each test then persists events and attendees in its own transaction, clears the
 * persistence context and calls one DAO read. The seat read is checked for filtering by event and
 * answer, for the column positions of its value rows, and for loading no entity. The waiting read
 * is checked for its order.
 */
package org.welvelix.agenda.dao;

import static java.util.stream.Collectors.toMap;
import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.constant.EventAvailability;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.entity.CalendarEntity;
import org.welvelix.agenda.entity.EventAttendeeEntity;
import org.welvelix.agenda.entity.EventEntity;
import org.hibernate.Session;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Checks that the seat read returns values rather than entities and only the
 * rows of its event, and that the waiting read is ordered by answer date then
 * id.
 */
class EventAttendeeDAOSeatQueryTest {

  private static final long   OWNER = 1L;

  private String              url;

  private Connection          keeper;

  private EntityManagerFactory factory;

  private EntityManager       entityManager;

  private EventAttendeeDAO    dao;

  private long calendarId;

  @BeforeEach
  void openDatabase() throws Exception {
    // The nanoTime suffix gives each test its own named in-memory database, so rows from one test
    // are not seen by the next.
    url = "jdbc:hsqldb:mem:agenda-attendee-seat-" + System.nanoTime();
    // The schema is created through this plain JDBC connection before the factory exists, and the
    // same connection runs SHUTDOWN in teardown.
    keeper = DriverManager.getConnection(url, "sa", "");
    CalendarLinkChangelogTest.update(keeper);

    factory = Persistence.createEntityManagerFactory("agenda-events-test",
                                                     Map.of("jakarta.persistence.jdbc.url", url));
    entityManager = factory.createEntityManager();
    // The DAO reads through this test's entity manager, so its queries see the rows committed here
    // and the session statistics checked later cover its loads.
    dao = new EntityManagerAttendeeDAO<EventAttendeeEntity>(entityManager) {};

    entityManager.getTransaction().begin();
    CalendarEntity calendar = new CalendarEntity();
    calendar.setOwnerId(OWNER);
    calendar.setColor("#000000");
    calendar.setCreatedDate(new Date());
    entityManager.persist(calendar);
    entityManager.flush();
    calendarId = calendar.getId();
    entityManager.getTransaction().commit();
    // the rows created above must not stay in the persistence context, so that
    // the entity count asserted later only reflects what the reads load
    entityManager.clear();
  }

  @AfterEach
  void closeDatabase() throws Exception {
    // An assertion that fails mid-test can leave a transaction open, so it is rolled back before
    // the entity manager closes.
    if (entityManager != null && entityManager.isOpen()) {
      if (entityManager.getTransaction().isActive()) {
        entityManager.getTransaction().rollback();
      }
      entityManager.close();
    }
    if (factory != null) {
      factory.close();
    }
    try (Statement statement = keeper.createStatement()) {
      statement.execute("SHUTDOWN");
    }
    keeper.close();
  }

  @Test
  void theSeatReadReturnsTheRowsOfTheEventWithTheAnswersAskedAsValues() {
    entityManager.getTransaction().begin();
    long eventId = event();
    long otherEventId = event();
    long accepted = attendee(eventId, 11L, EventAttendeeResponse.ACCEPTED, new Date(3_000_000L), new Date(5_000_000L), new Date(100));
    long waiting = attendee(eventId, 12L, EventAttendeeResponse.WAITING, null, null, new Date(200));

    // a refused attendee and the attendee of another event must stay outside
    attendee(eventId, 13L, EventAttendeeResponse.DECLINED, null, null, new Date(300));
    attendee(otherEventId, 14L, EventAttendeeResponse.ACCEPTED, null, null, new Date(400));
    entityManager.getTransaction().commit();
    entityManager.clear();

    // Only ACCEPTED and WAITING are asked for. The declined attendee of eventId must drop out, and
    // so must the accepted attendee of otherEventId, leaving two rows.
    List<Object[]> rows = dao.getSeatRows(eventId,
                                          new EventAttendeeResponse[] { EventAttendeeResponse.ACCEPTED,
                                                                        EventAttendeeResponse.WAITING });
    // Each row is an Object array whose first column is the attendee id, and toMap keys the rows
    // by it so the checks below do not depend on read order.
    Map<Long, Object[]> rowsById = rows.stream().collect(toMap(row -> (Long) row[0], row -> row));

    assertEquals(2,
                 rows.size(),
                 "the read is not narrowed to the event and to the answers asked");

    // Columns are read by position: 1 identity, 2 and 3 the from and until occurrence dates, 4 the
    // answer, 5 the answer date.
    Object[] acceptedRow = rowsById.get(accepted);
    assertEquals(11L, acceptedRow[1]);
    assertEquals(3_000_000L, ((Date) acceptedRow[2]).getTime());
    assertEquals(5_000_000L, ((Date) acceptedRow[3]).getTime());
    assertEquals(EventAttendeeResponse.ACCEPTED, acceptedRow[4]);
    assertEquals(100L, ((Date) acceptedRow[5]).getTime());

    assertEquals(EventAttendeeResponse.WAITING, rowsById.get(waiting)[4]);

    // Setup and this test both cleared the context before the read, so any entity counted here was
    // loaded by getSeatRows itself.
    assertEquals(0,
                 entityManager.unwrap(Session.class).getStatistics().getEntityCount(),
                 "the read loaded entities into the persistence context");
  }

  @Test
  void theWaitingReadOrdersByAnswerDateThenId() {
    entityManager.getTransaction().begin();
    long eventId = event();
    long otherEventId = event();
    // Answer dates are 2000, 1000 and 1000 ms. Ordering by date puts identities 22 and 23 before
    // 21, and the tie at 1000 is broken by id, which puts firstOfTwo, persisted first, ahead of
    // secondOfTwo.
    long latest = attendee(eventId, 21L, EventAttendeeResponse.WAITING, null, null, new Date(2_000));
    long firstOfTwo = attendee(eventId, 22L, EventAttendeeResponse.WAITING, null, null, new Date(1_000));
    long secondOfTwo = attendee(eventId, 23L, EventAttendeeResponse.WAITING, null, null, new Date(1_000));

    // an accepted attendee and the waiting attendee of another event must stay outside
    attendee(eventId, 24L, EventAttendeeResponse.ACCEPTED, null, null, new Date(500));
    // With an answer date of 10 ms, this row would sort first if the read were not narrowed to the
    // event.
    attendee(otherEventId, 25L, EventAttendeeResponse.WAITING, null, null, new Date(10));
    entityManager.getTransaction().commit();
    entityManager.clear();

    List<Long> ids = dao.getWaitingAttendees(eventId).stream().map(row -> (Long) row[0]).toList();

    assertEquals(List.of(firstOfTwo, secondOfTwo, latest), ids);
  }

  /**
   * Each call persists a confirmed, busy event in the setup calendar. The calendar is fetched by
   * id because the context was cleared after setup, and the flush writes the row before its id is
   * returned.
   */
  private long event() {
    EventEntity event = new EventEntity();
    event.setCalendar(entityManager.find(CalendarEntity.class, calendarId));
    event.setCreatorId(OWNER);
    event.setModifierId(OWNER);
    event.setCreatedDate(new Date());
    event.setStartDate(new Date(1_000_000L));
    event.setEndDate(new Date(2_000_000L));
    event.setAvailability(EventAvailability.BUSY);
    event.setStatus(EventStatus.CONFIRMED);
    entityManager.persist(event);
    entityManager.flush();
    return event.getId();
  }

  /**
   * The from and until values fill the occurrence columns and may be null. The event is looked up
   * by id, so it must already be persisted.
   */
  private long attendee(long eventId,
                        long identityId,
                        EventAttendeeResponse response,
                        Date from,
                        Date until,
                        Date responseDate) {
    EventAttendeeEntity attendee = new EventAttendeeEntity();
    attendee.setEvent(entityManager.find(EventEntity.class, eventId));
    attendee.setIdentityId(identityId);
    attendee.setResponse(response);
    attendee.setFromOccurrenceId(from);
    attendee.setUntilOccurrenceId(until);
    attendee.setResponseDate(responseDate);
    entityManager.persist(attendee);
    entityManager.flush();
    return attendee.getId();
  }

  /**
   * Serves the DAO from the entity manager of the test.
   */
  private static class EntityManagerAttendeeDAO<E> extends EventAttendeeDAO {

    private final EntityManager entityManager;

    EntityManagerAttendeeDAO(EntityManager entityManager) {
      this.entityManager = entityManager;
    }

    /**
     * Every DAO query that goes through getEntityManager runs in the test's own session.
     */
    @Override
    protected EntityManager getEntityManager() {
      return entityManager;
    }
  }
}
