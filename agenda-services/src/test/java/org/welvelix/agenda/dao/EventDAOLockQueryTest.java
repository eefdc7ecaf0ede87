/*
 * Tests EventDAO's locking read and its series-date read against a fresh in-memory HSQLDB database
 * for each test, counting the SQL the persistence provider sends through a statement inspector.
 * openDatabase sets up a calendar for each test. Each test then writes its rows through
 * inTransaction with event and recurrenceOf. It clears the persistence context so later reads
 * reach the database, and empties the recorded statements just before the call it measures.
 * closeDatabase rolls back any open transaction, closes the manager and factory, then shuts the
 * database down through the keeper connection.
 */
package org.welvelix.agenda.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;
import jakarta.persistence.PersistenceException;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;

import org.welvelix.agenda.constant.EventAvailability;
import org.welvelix.agenda.constant.EventRecurrenceType;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.entity.CalendarEntity;
import org.welvelix.agenda.entity.EventEntity;
import org.welvelix.agenda.entity.EventRecurrenceEntity;
import org.hibernate.resource.jdbc.spi.StatementInspector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EventDAOLockQueryTest {

  /**
   * Owner of the calendar and creator and modifier of every event written here.
   */
  private static final long           OWNER      = 1L;

  /**
   * Every session of the factory adds to this list, including the one run on the executor thread
   * in the waiting test, hence the synchronized wrapper.
   */
  private final List<String>          statements = Collections.synchronizedList(new ArrayList<>());

  // Records every statement sent to the database
  private final StatementInspector    inspector  = (StatementInspector & Serializable) sql -> {
                                                   statements.add(sql);
                                                   return sql;
                                                 };

  private String                      url;

  private Connection                  keeper;

  private EntityManagerFactory        factory;

  private EntityManager               entityManager;

  private EventDAO                    dao;

  private long                        calendarId;

  @BeforeEach
  void openDatabase() throws Exception { // NOSONAR
    // The nanoTime suffix gives each test its own database name, so tests do not share rows.
    url = "jdbc:hsqldb:mem:agenda-event-lock-" + System.nanoTime();
    // Another connection to the same in-memory database keeps it alive while
    // the factory's connections close
    keeper = DriverManager.getConnection(url, "sa", "");
    // Applied through the keeper before the factory is built, so it runs before any entity manager
    // connects.
    CalendarLinkChangelogTest.update(keeper);

    // The url override points the test persistence unit at this test's database, and the inspector
    // property routes the factory's statements into the list.
    factory = Persistence.createEntityManagerFactory("agenda-events-test",
                                                     Map.of("jakarta.persistence.jdbc.url",
                                                            url,
                                                            "hibernate.session_factory.statement_inspector",
                                                            inspector));
    entityManager = factory.createEntityManager();
    // Bound to entityManager, so the dao's reads run in that manager's transactions and
    // persistence context.
    dao = new EntityManagerEventDAO<EventEntity>(entityManager) {
    };

    entityManager.getTransaction().begin();
    CalendarEntity calendar = new CalendarEntity();
    calendar.setOwnerId(OWNER);
    calendar.setColor("#000000");
    calendar.setCreatedDate(new Date());
    entityManager.persist(calendar);
    entityManager.flush();
    calendarId = calendar.getId();
    entityManager.getTransaction().commit();
    // Detaches the calendar, so event loads it again with find inside its own transaction.
    entityManager.clear();
  }

  @AfterEach
  void closeDatabase() throws Exception { // NOSONAR
    if (entityManager != null && entityManager.isOpen()) {
      if (entityManager.getTransaction().isActive()) {
        entityManager.getTransaction().rollback();
      }
      entityManager.close();
    }
    if (factory != null) {
      factory.close();
    }
    // SHUTDOWN drops the in-memory database, which the keeper otherwise keeps alive after the
    // factory closes.
    try (Statement statement = keeper.createStatement()) {
      statement.execute("SHUTDOWN");
    }
    keeper.close();
  }

  @Test
  void theLockingReadIsOneSelectForUpdateOfTheRowAndNothingElse() {
    // A locking read must send one statement on the event row and nothing
    // else, even when the event has a recurrence
    long eventId = inTransaction(() -> {
      long id = event(null, null, 2_000_000L);
      recurrenceOf(id);
      return id;
    });
    // Without clearing, lockEvent could find the cached entity and the count would not reflect a
    // database read.
    entityManager.clear();

    entityManager.getTransaction().begin();
    // Cleared after begin, so only what lockEvent sends is counted.
    statements.clear();
    assertTrue(dao.lockEvent(eventId));
    assertEquals(1,
                 statements.size(),
                 "the locking read sent other statements: " + statements);
    // Lowercased so the checks hold however the dialect cases the table name and the FOR UPDATE
    // clause.
    String first = statements.get(0).toLowerCase();
    assertTrue(first.contains("exo_agenda_event") && first.contains("for update"),
               "the statement is not a locking read of the event row: " + first);
  }

  @Test
  void theLockingReadOfAMissingRowFindsNone() {
    entityManager.getTransaction().begin();
    // No row has id Long.MAX_VALUE here, so lockEvent must return false rather than throw.
    assertFalse(dao.lockEvent(Long.MAX_VALUE));
  }

  @Test
  void theLockingReadNeedsATransaction() {
    // Without a transaction the locking read is rejected
    long eventId = inTransaction(() -> event(null, null, 2_000_000L));
    entityManager.clear();

    // No begin here, so entityManager has no active transaction when lockEvent runs.
    assertThrows(PersistenceException.class, () -> dao.lockEvent(eventId));
  }

  @Test
  void aSecondLockingReadWaitsForTheFirstTransaction() throws Exception { // NOSONAR
    long eventId = inTransaction(() -> event(null, null, 2_000_000L));
    entityManager.clear();

    // This transaction stays open until the commit after the timeout check, holding the row lock
    // until then.
    entityManager.getTransaction().begin();
    // First reader locks the row and keeps the transaction open
    dao.lockEvent(eventId);

    // A separate entity manager runs its own transaction, so its lock request conflicts with the
    // first one.
    EntityManager other = factory.createEntityManager();
    EventDAO otherDao = new EntityManagerEventDAO<EventEntity>(other) {
    };
    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      // Another transaction's locking read of the same row must wait for the
      // first to be released
      Future<Boolean> secondReader = executor.submit(() -> {
        // Begin and commit run on the executor thread, and the commit sits in finally so the
        // second transaction ends even if lockEvent throws.
        other.getTransaction().begin();
        try {
          return otherDao.lockEvent(eventId);
        } finally {
          other.getTransaction().commit();
        }
      });
      // Timing out after 500 ms shows the second reader is blocked; a result within that time
      // fails the test.
      assertThrows(TimeoutException.class,
                   () -> secondReader.get(500, TimeUnit.MILLISECONDS),
                   "the second locking read did not wait for the first transaction");

      entityManager.getTransaction().commit();
      // Released, the second read finds the row still in place
      assertTrue(secondReader.get(10, TimeUnit.SECONDS));
    } finally {
      // shutdownNow interrupts a reader still blocked after a failed assertion before other is
      // closed.
      executor.shutdownNow();
      other.close();
    }
  }

  @Test
  void theDatesOfASeriesAreReadInOneStatementByStartDate() {
    // Created in no order: the read must return them by start date, take no
    // other series' date, and take no child without an occurrence date
    long seriesId = inTransaction(() -> event(null, null, 1_000_000L));
    long otherSeriesId = inTransaction(() -> event(null, null, 1_000_000L));

    long third = inTransaction(() -> event(seriesId, new Date(7_000_000L), 7_000_000L));
    long first = inTransaction(() -> event(seriesId, new Date(3_000_000L), 3_000_000L));
    long second = inTransaction(() -> {
      long id = event(seriesId, new Date(5_000_000L), 5_000_000L);
      recurrenceOf(id);
      return id;
    });
    // Starting at 4,000,000, this child would fall between first and second if the read took dates
    // of the other series.
    inTransaction(() -> event(otherSeriesId, new Date(4_000_000L), 4_000_000L));
    // This child has no occurrence date, so the read must leave it out despite its 6,000,000
    // start.
    inTransaction(() -> event(seriesId, null, 6_000_000L));
    entityManager.clear();

    statements.clear();
    List<EventEntity> dates = dao.getExceptionalOccurences(seriesId);
    // Counted before the recurrences are touched, so any later statement can only come from
    // loading a recurrence.
    int statementsOfTheRead = statements.size();
    dates.forEach(EventEntity::getRecurrence);

    assertEquals(List.of(first, second, third), dates.stream().map(EventEntity::getId).toList());
    assertNotNull(dates.get(1).getRecurrence());
    assertEquals(1,
                 statementsOfTheRead,
                 "the dates were not read in one statement: " + statements);
    assertEquals(1,
                 statements.size(),
                 "reading the recurrence of a date sent a statement: " + statements);
  }

  /**
   * Each write commits on its own, so every row is in the database before the measured read.
   */
  private long inTransaction(LongSupplier write) {
    entityManager.getTransaction().begin();
    long id = write.getAsLong();
    entityManager.getTransaction().commit();
    return id;
  }

  /**
   * Builds one busy, confirmed event lasting 1,000,000 ms from start; a null parentId makes a
   * series root, otherwise a child of that series with the given occurrence date.
   */
  private long event(Long parentId, Date occurrenceId, long start) {
    EventEntity event = new EventEntity();
    event.setCalendar(entityManager.find(CalendarEntity.class, calendarId));
    if (parentId != null) {
      event.setParent(entityManager.find(EventEntity.class, parentId));
    }
    event.setOccurrenceId(occurrenceId);
    event.setCreatorId(OWNER);
    event.setModifierId(OWNER);
    event.setCreatedDate(new Date());
    event.setStartDate(new Date(start));
    event.setEndDate(new Date(start + 1_000_000L));
    event.setAvailability(EventAvailability.BUSY);
    event.setStatus(EventStatus.CONFIRMED);
    entityManager.persist(event);
    entityManager.flush();
    return event.getId();
  }

  /**
   * Attaches a daily recurrence running from 1,000,000 to 9,000,000 ms to the event; it persists
   * and flushes, so it must run inside a transaction.
   */
  private void recurrenceOf(long eventId) {
    EventRecurrenceEntity recurrence = new EventRecurrenceEntity();
    recurrence.setEvent(entityManager.find(EventEntity.class, eventId));
    recurrence.setStartDate(new Date(1_000_000L));
    recurrence.setEndDate(new Date(9_000_000L));
    recurrence.setType(EventRecurrenceType.DAILY);
    recurrence.setRrule("FREQ=DAILY");
    entityManager.persist(recurrence);
    entityManager.flush();
  }

  /**
   * Supplies the {@link EntityManager} the dao is bound to, so the other
   * constructor arguments can be left null
   */
  private static class EntityManagerEventDAO<E> extends EventDAO {

    private final EntityManager entityManager;

    EntityManagerEventDAO(EntityManager entityManager) {
      super(null, null, null, null, null, null, null);
      this.entityManager = entityManager;
    }

    @Override
    protected EntityManager getEntityManager() {
      return entityManager;
    }

  }

}
