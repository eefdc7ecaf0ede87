package org.welvelix.agenda.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

/**
 * Applies the add-on's changelog to a test database.
 */
class CalendarLinkChangelogTest {

  private static final String CHANGELOG = "db/changelog/agenda-rdbms.db.changelog.xml";

  private CalendarLinkChangelogTest() {
  }

  /**
   * Runs the changesets not applied yet. The connection stays open: Liquibase.close() would close it.
   */
  static void update(Connection connection) throws Exception {
    Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
    new Liquibase(CHANGELOG, new ClassLoaderResourceAccessor(), database).update(new Contexts(), new LabelExpression());
  }

  /**
   * @return how many applied changesets a rollback must undo to undo that changeset and all applied
   *         after it
   */
  static int changesetsSince(Connection connection, String changesetId) throws Exception {
    try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM DATABASECHANGELOG"
        + " WHERE ORDEREXECUTED >= (SELECT ORDEREXECUTED FROM DATABASECHANGELOG WHERE ID = ?)")) {
      statement.setString(1, changesetId);
      try (ResultSet rows = statement.executeQuery()) {
        rows.next();
        return rows.getInt(1);
      }
    }
  }
}
