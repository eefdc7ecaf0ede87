package org.welvelix.agenda.dao;

import java.sql.Connection;

/**
 * Exposes the changelog update of CalendarLinkChangelogTest to suites outside
 * this package.
 */
public final class CalendarLinkChangelogTestAccess {

  private CalendarLinkChangelogTestAccess() {
  }

  /**
   * Delegates unchanged, so outside suites build the same schema as CalendarLinkChangelogTest.
   */
  public static void update(Connection connection) throws Exception {
    CalendarLinkChangelogTest.update(connection);
  }
}
