/*
 * Checks a Liquibase changelog on a fresh in-memory HSQLDB database per test. Each test first runs
 * the shared update helper, because the tables it writes to and inspects are created by the
 * changelog. It then checks the schema through JDBC metadata, rolls back the change sets counted
 * from FIRST_CHANGESET, and updates again. Rows inserted between the rollback and the update show
 * how the re-added columns fill existing data.
 */
package org.welvelix.agenda.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Test case for the event capacity changesets: the event limit column and its
 * reached date, the response date of the attendee responses and the index on
 * the attendee occurrence. The changesets are applied, rolled back and applied
 * again on an in-memory HSQLDB database.
 */
class EventCapacityChangelogTest {

  private static final String EVENT_TABLE     = "EXO_AGENDA_EVENT";

  private static final String ATTENDEE_TABLE  = "EXO_AGENDA_ATTENDEE";

  private static final String INDEX           = "IDX_AGENDA_ATTENDEE_FROM";

  /**
   * Identifier of the earliest capacity change set; it is passed to changesetsSince to count how
   * many of the latest change sets the rollback undoes.
   */
  private static final String FIRST_CHANGESET = "1.0.0-exip-7.3.0.21-01";

  private Connection          connection;

  @BeforeEach
  void openDatabase() throws SQLException {
    // The nanoTime suffix gives each test its own database name, so schema and rows from one test
    // never reach the next.
    connection = DriverManager.getConnection("jdbc:hsqldb:mem:agenda-capacity-changelog-"
        + System.nanoTime(), "sa", "");
  }

  @AfterEach
  void dropDatabase() throws SQLException {
    try (Statement statement = connection.createStatement()) {
      // SHUTDOWN closes the named in-memory database and drops its contents before the connection
      // is closed.
      statement.execute("SHUTDOWN");
    }
    connection.close();
  }

  @Test
  void theChangelogAddsTheCapacityColumnsAndTheIndex() throws Exception {
    CalendarLinkChangelogTest.update(connection);

    assertTrue(columnExists(EVENT_TABLE, "CAPACITY"));
    assertTrue(columnExists(EVENT_TABLE, "CAPACITY_REACHED_DATE"));
    assertTrue(columnExists(ATTENDEE_TABLE, "RESPONSE_DATE"));
    // The exact single-element list fails both when the index is missing and when it covers more
    // than one column.
    assertEquals(List.of("FROM_OCCURRENCE_ID"), indexColumns(ATTENDEE_TABLE, INDEX),
                 "the index holds the column the re-push reads, alone");
  }

  @Test
  void theAddedChangesetsRollBackAndReapply() throws Exception {
    CalendarLinkChangelogTest.update(connection);
    rollbackCapacity();

    assertFalse(columnExists(EVENT_TABLE, "CAPACITY"), "rolling back must drop the capacity");
    assertFalse(columnExists(EVENT_TABLE, "CAPACITY_REACHED_DATE"), "and its reached marker");
    assertFalse(columnExists(ATTENDEE_TABLE, "RESPONSE_DATE"), "and the response date");
    assertTrue(indexColumns(ATTENDEE_TABLE, INDEX).isEmpty(), "and the index");
    // IS_OPEN and FROM_OCCURRENCE_ID come from earlier change sets, so the rollback must stop at
    // FIRST_CHANGESET and leave them in place.
    assertTrue(columnExists(EVENT_TABLE, "IS_OPEN"), "and nothing that came before them");
    assertTrue(columnExists(ATTENDEE_TABLE, "FROM_OCCURRENCE_ID"));

    CalendarLinkChangelogTest.update(connection);

    assertTrue(columnExists(EVENT_TABLE, "CAPACITY"), "re-applying must add the columns again");
    assertEquals(List.of("FROM_OCCURRENCE_ID"), indexColumns(ATTENDEE_TABLE, INDEX), "and the index");
  }

  @Test
  void rowsWrittenBeforeTheColumnsHaveNoLimitAndNoResponseDate() throws Exception {
    CalendarLinkChangelogTest.update(connection);
    rollbackCapacity();

    // A row written while the capacity columns did not exist yet
    insertEventWithAttendee(1L, 11L, EventAttendeeResponse.ACCEPTED.ordinal());

    CalendarLinkChangelogTest.update(connection);

    Integer capacity = intColumn("SELECT CAPACITY FROM " + EVENT_TABLE + " WHERE EVENT_ID = 1");
    // intColumn returns an Integer so that SQL NULL stays null here rather than turning into 0.
    assertNotNull(capacity, "the event that predates the column is backfilled, not left NULL");
    assertEquals(0, capacity.intValue(), "and backfilled with 0, which is no limit");
    assertNull(objectColumn("SELECT CAPACITY_REACHED_DATE FROM " + EVENT_TABLE + " WHERE EVENT_ID = 1"),
               "no date of it has reached a limit it never had");
    assertNull(objectColumn("SELECT RESPONSE_DATE FROM " + ATTENDEE_TABLE + " WHERE EVENT_ATTENDEE_ID = 11"));
  }

  @Test
  void aRollbackTurnsWaitingAnswersIntoNoAnswer() throws Exception {
    CalendarLinkChangelogTest.update(connection);
    // Pins WAITING to ordinal 4, so that reordering the enum breaks this test rather than silently
    // changing which rows the rollback rewrites.
    assertEquals(4, EventAttendeeResponse.WAITING.ordinal(), "the value the rollback looks for");

    insertEventWithAttendee(1L, 11L, EventAttendeeResponse.WAITING.ordinal());
    // A second attendee with another answer shows that the rollback rewrites only the waiting
    // value.
    insertAttendee(12L, 1L, 202L, EventAttendeeResponse.TENTATIVE.ordinal());

    rollbackCapacity();

    assertEquals(EventAttendeeResponse.NEEDS_ACTION.ordinal(),
                 intColumn("SELECT RESPONSE FROM " + ATTENDEE_TABLE + " WHERE EVENT_ATTENDEE_ID = 11").intValue(),
                 "a waiting answer goes back to no answer");
    assertEquals(EventAttendeeResponse.TENTATIVE.ordinal(),
                 intColumn("SELECT RESPONSE FROM " + ATTENDEE_TABLE + " WHERE EVENT_ATTENDEE_ID = 12").intValue(),
                 "any other answer is kept");
  }

  private void rollbackCapacity() throws Exception {
    // Liquibase rolls back this many of the most recently applied change sets, with no context or
    // label filter.
    liquibase(connection).rollback(CalendarLinkChangelogTest.changesetsSince(connection, FIRST_CHANGESET),
                                   new Contexts(),
                                   new LabelExpression());
  }

  private void insertEventWithAttendee(long eventId, long attendeeId, int response) throws SQLException {
    try (Statement statement = connection.createStatement()) {
      // Calendar 5 has a fixed key, so this helper can run only once per database; every test here
      // calls it at most once.
      statement.executeUpdate("INSERT INTO EXO_AGENDA_CALENDAR (CALENDAR_ID, OWNER_ID, CREATED_DATE) " +
          "VALUES (5, 1, CURRENT_TIMESTAMP)");
      statement.executeUpdate("INSERT INTO " + EVENT_TABLE + " (EVENT_ID, CALENDAR_ID, CREATOR_ID, START_DATE, " +
          "END_DATE, ALL_DAY, AVAILABILITY, STATUS, CREATED_DATE, UPDATED_DATE, " +
          "ALLOW_ATTENDEE_TO_UPDATE, ALLOW_ATTENDEE_TO_INVITE) VALUES (" + eventId
          + ", 5, 1, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, FALSE, 0, 0, " +
          "CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, FALSE, FALSE)");
    }
    // The attendee's identity is always 201, which keeps it apart from the 202 used for the second
    // attendee.
    insertAttendee(attendeeId, eventId, 201L, response);
  }

  private void insertAttendee(long attendeeId, long eventId, long identityId, int response) throws SQLException {
    try (Statement statement = connection.createStatement()) {
      statement.executeUpdate("INSERT INTO " + ATTENDEE_TABLE + " (EVENT_ATTENDEE_ID, EVENT_ID, IDENTITY_ID, " +
          "RESPONSE) VALUES (" + attendeeId + ", " + eventId + ", " + identityId + ", " + response + ")");
    }
    // When auto-commit is off, the inserted rows are committed before the changelog runs over
    // them.
    if (!connection.getAutoCommit()) {
      connection.commit();
    }
  }

  private Integer intColumn(String sql) throws SQLException {
    try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(sql)) {
      // A missing row fails the test here instead of returning a misleading null.
      assertTrue(rows.next(), "the row must still be there");
      return rows.getObject(1, Integer.class);
    }
  }

  private Object objectColumn(String sql) throws SQLException {
    try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(sql)) {
      assertTrue(rows.next(), "the row must still be there");
      return rows.getObject(1);
    }
  }

  private boolean columnExists(String table, String column) throws SQLException {
    // HSQLDB stores unquoted names in upper case, so table and column must be passed upper case to
    // match.
    try (ResultSet rows = connection.getMetaData().getColumns(null, null, table, column)) {
      return rows.next();
    }
  }

  private List<String> indexColumns(String table, String index) throws SQLException {
    List<String> columns = new ArrayList<>();
    // Passing false for unique lists every index; JDBC orders the rows by index name and ordinal
    // position, so the columns come back in index order. An index that does not exist gives an
    // empty list.
    try (ResultSet rows = connection.getMetaData().getIndexInfo(null, null, table, false, false)) {
      while (rows.next()) {
        if (index.equals(rows.getString("INDEX_NAME"))) {
          columns.add(rows.getString("COLUMN_NAME"));
        }
      }
    }
    return columns;
  }

  private static Liquibase liquibase(Connection connection) throws Exception {
    Database database = DatabaseFactory.getInstance()
                                       .findCorrectDatabaseImplementation(new JdbcConnection(connection));
    return new Liquibase("db/changelog/agenda-rdbms.db.changelog.xml",
                         new ClassLoaderResourceAccessor(),
                         database);
  }

}
