package org.welvelix.agenda.service;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.hibernate.resource.jdbc.spi.StatementInspector;

/**
 * A statement inspector that records the SQL Hibernate sends on the current thread, never
 * changing it.
 */
public class RecordingStatementInspector implements StatementInspector {

  /**
   * Hibernate's StatementInspector extends Serializable.
   */
  private static final long serialVersionUID      = 2817370143870962613L;

  /**
   * Matches a locking read ({@code for update}) of the event table.
   */
  private static final Pattern LOCKING_EVENT_READ = Pattern.compile("from exo_agenda_event\\s.*for update",
                                                                    Pattern.DOTALL);

  /**
   * Recording is per thread, so statements from concurrent threads are not mixed. A null list
   * means this thread is not recording.
   */
  private static final ThreadLocal<List<RecordedStatement>> RECORDED = new ThreadLocal<>();

  /**
   * Starts recording the current thread.
   */
  public static void start() {
    // Each start discards anything recorded before.
    RECORDED.set(new ArrayList<>());
  }

  /**
   * Stops recording and returns the statements sent since {@link #start()}.
   *
   * @return the recorded statements, empty when nothing was recorded.
   */
  public static List<RecordedStatement> stop() {
    List<RecordedStatement> recorded = RECORDED.get();
    // Removing the list stops recording, so a reused thread does not keep collecting statements.
    RECORDED.remove();
    return recorded == null ? List.of() : recorded;
  }

  @Override
  public String inspect(String sql) {
    List<RecordedStatement> recorded = RECORDED.get();
    if (recorded != null) {
      recorded.add(new RecordedStatement(sql, isTransactionActive()));
    }
    // The SQL is returned unchanged, because whatever is returned here is what Hibernate sends.
    return sql;
  }

  /**
   * Tells whether the current thread's entity manager has an active transaction; false when no
   * container, service or entity manager is available.
   */
  private static boolean isTransactionActive() {
    ExoContainer container = ExoContainerContext.getCurrentContainerIfPresent();
    EntityManagerService entityManagerService = container == null ? null
                                                                  : (EntityManagerService) container.getComponentInstanceOfType(EntityManagerService.class);
    EntityManager entityManager = entityManagerService == null ? null : entityManagerService.getEntityManager();
    // The state is captured when the statement is sent, not when it is read back.
    return entityManager != null && entityManager.getTransaction().isActive();
  }

  /**
   * One statement sent to the database, with the transaction state in which it was sent.
   *
   * @param sql the sent SQL.
   * @param inTransaction whether a transaction was active when the statement was sent.
   */
  public record RecordedStatement(String sql, boolean inTransaction) {

    /**
     * Tells whether the statement locks a read of an event.
     *
     * @return whether the statement is a locking read of the event table.
     */
    public boolean isLockingReadOfAnEvent() {
      // The SQL is lowercased with Locale.ROOT to match the lowercase pattern independent of the
      // default locale.
      return LOCKING_EVENT_READ.matcher(sql.toLowerCase(Locale.ROOT)).find();
    }

    @Override
    public String toString() {
      return (inTransaction ? "[tx] " : "[--] ") + sql;
    }

  }

}
