/*
 * Tests the storage query that finds the conference links holding a call segment, running it
 * through JPA on a fresh in-memory HSQLDB database. The schema is built through keeper with the
 * shared changelog helper. The persistence unit is then opened on the same URL, and its entity
 * manager is handed to the storage through a small DAO subclass. Setup seeds a series and one of
 * its occurrences sharing a link, plus lookalike links and a link of another type. The tests then
 * check exact matching, literal handling of LIKE wildcard characters, one row per series, order by
 * series, and a limit applied after matching.
 */
package org.welvelix.agenda.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.welvelix.agenda.constant.EventAvailability;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.entity.CalendarEntity;
import org.welvelix.agenda.entity.EventConferenceEntity;
import org.welvelix.agenda.entity.EventEntity;
import org.welvelix.agenda.model.EventConferenceMatch;
import org.welvelix.agenda.storage.AgendaEventConferenceStorage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Functional test for the query finding the conference links holding a call
 * identifier. The result is the series only and the call identifier is matched
 * as an exact url element, not as a prefix.
 */
class EventConferenceDAOQueryTest {

  private static final String        JITSI = "jitsi";

  /**
   * The underscore is deliberate: in SQL LIKE it matches any character, which the lookalike link
   * below relies on.
   */
  private static final String        CALL_ID  = "g_space-abc";

  private String                     url;

  /**
   * Plain JDBC connection that builds the schema and later shuts the database down.
   */
  private Connection                 keeper;

  private EntityManagerFactory       factory;

  private EntityManager              entityManager;

  private AgendaEventConferenceStorage storage;

  private long                       series;

  private long                       storedOccurrence;

  private long                       longerCallEvent;

  @BeforeEach
  void openDatabase() throws Exception {
    url = "jdbc:hsqldb:mem:agenda-conference-dao-" + System.nanoTime();
    // The schema must exist before the persistence unit opens, since the entity manager factory
    // only connects to the URL given to it.
    this.keeper = DriverManager.getConnection(url, "sa", "");
    CalendarLinkChangelogTest.update(keeper);
    // Only the JDBC URL is overridden, so every test points the persistence unit at its own
    // database.
    this.factory = Persistence.createEntityManagerFactory("agenda-events-test",
                                                          Map.of("jakarta.persistence.jdbc.url", url));
    this.entityManager = factory.createEntityManager();

    EventConferenceDAO dao = new EntityManagerConferenceDAO<EventConferenceEntity>(entityManager) {};
    // The other two collaborators are null; the tests call only findConferencesHoldingSegment.
    this.storage = new AgendaEventConferenceStorage(null, dao, null);

    entityManager.getTransaction().begin();
    long calendar = calendar();
    this.series          = event(calendar, null);
    // Passing the series as parent makes this event an occurrence of it.
    this.storedOccurrence = event(calendar, series);
    this.longerCallEvent  = event(calendar, null);
    long wildcardLookalike = event(calendar, null);
    long manual = event(calendar, null);

    conference(series, JITSI, "https://host/jitsi/meet/" + CALL_ID + "?inviteId=1");
    // the stored occurrence carries the link its series carries: its own url
    // returns the series only once
    conference(storedOccurrence, JITSI, "https://host/jitsi/meet/" + CALL_ID + "?inviteId=1");
    // a call beginning with the call identifier, and one differing where _
    // holds its place: other links, not the call's
    conference(longerCallEvent, JITSI, "https://host/jitsi/meet/" + CALL_ID + "d");
    // Differs from CALL_ID only where it holds _, so a LIKE that treated _ as a wildcard would
    // match it.
    conference(wildcardLookalike, JITSI, "https://host/jitsi/meet/gXspace-abc");
    // the same link of another conference type is not a Jitsi link
    conference(manual, "manual", "https://host/jitsi/meet/" + CALL_ID);
    entityManager.getTransaction().commit();
    // Clearing detaches the seeded entities, so the queries below read rows from the database and
    // not from the persistence context.
    entityManager.clear();
  }

  @AfterEach
  void closeDatabase() throws Exception {
    if (entityManager != null && entityManager.isOpen()) {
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
  void theLinksHoldingTheCallAreFoundOncePerSeries() {
    // The leading slash makes the segment start at a path boundary.
    List<EventConferenceMatch> matches = storage.findConferencesHoldingSegment(JITSI, "/" + CALL_ID, 50);

    Set<String> found = matches.stream()
                               .map(match -> match.seriesId() + " " + match.url())
                               .collect(Collectors.toSet());
    assertEquals(Set.of(series + " https://host/jitsi/meet/" + CALL_ID + "?inviteId=1"), found);
    // Both the series and its occurrence hold the call's link, yet one row comes back because
    // matches are reported per series.
    assertEquals(1, matches.size(), "the link the stored occurrence copies from its series comes back once");
  }

  @Test
  void onlyTheLinksHoldingTheCallCountTowardTheLimit() {
    entityManager.getTransaction().begin();
    long calendar = calendar();
    // created first, so that a limit applied before the exact match would
    // pick it over the other three
    long longerEarlier = event(calendar, null);
    long atEnd = event(calendar, null);
    long beforeFragment = event(calendar, null);
    long beforePath = event(calendar, null);
    conference(longerEarlier, JITSI, "https://host/jitsi/meet/g_cap-call2");
    conference(atEnd, JITSI, "https://host/jitsi/meet/g_cap-call");
    conference(beforeFragment, JITSI, "https://host/jitsi/meet/g_cap-call#config");
    conference(beforePath, JITSI, "https://host/jitsi/meet/g_cap-call/lobby");
    entityManager.getTransaction().commit();
    entityManager.clear();

    // only the links holding the call count: the longer call's link, on a
    // series created before them, does not take one of their places
    assertEquals(List.of(atEnd, beforeFragment, beforePath),
                 storage.findConferencesHoldingSegment(JITSI, "/g_cap-call", 50).stream()
                        .map(EventConferenceMatch::seriesId)
                        .toList());
    // With a limit of 1, a query that cut rows before exact matching could return longerEarlier;
    // getting atEnd shows the limit applies afterwards.
    assertEquals(List.of(atEnd),
                 storage.findConferencesHoldingSegment(JITSI, "/g_cap-call", 1).stream()
                        .map(EventConferenceMatch::seriesId)
                        .toList(),
                 "the longer call's link, on a series created earlier, does not take the one place");
  }

  @Test
  void anUnderscoreOfTheCallIdIsMatchedLiterally() {
    List<EventConferenceMatch> matches = storage.findConferencesHoldingSegment(JITSI, "/" + CALL_ID, 50);

    assertTrue(matches.stream().noneMatch(match -> match.url().contains("gXspace")),
               "a link differing where the call identifier holds _ is not the call's");
  }

  @Test
  void aPercentAndTheEscapeCharacterAreMatchedLiterally() {
    // If % acted as a wildcard, /g%abc would match the seeded /g_space-abc link. If ! acted as an
    // escape, /g!_space-abc would match it too. Both must return nothing.
    assertTrue(storage.findConferencesHoldingSegment(JITSI, "/g%abc", 50).isEmpty(), "% matches only %");
    assertTrue(storage.findConferencesHoldingSegment(JITSI, "/g!_space-abc", 50).isEmpty(), "! matches only !");
  }

  @Test
  void aConferenceOfAnotherTypeIsNotFound() {
    assertTrue(storage.findConferencesHoldingSegment(JITSI, "/" + CALL_ID, 50)
                      .stream()
                      .noneMatch(match -> match.url().endsWith("/" + CALL_ID)),
               "the manual conference holds the link with nothing after it, and is of another type");
    // The same segment searched under the manual type finds exactly the one manual link, so type
    // takes part in the match.
    assertEquals(1, storage.findConferencesHoldingSegment("manual", "/" + CALL_ID, 50).size());
  }

  @Test
  void theLimitBoundsTheRows() {
    // Two Jitsi series hold the call before any limit, so this shows the limit trims them to one.
    assertEquals(1, storage.findConferencesHoldingSegment(JITSI, "/" + CALL_ID, 1).size());
  }

  @Test
  void theRowsComeBackByEarliestSeries() {
    entityManager.getTransaction().begin();
    long calendar = calendar();
    // the earlier series gets its conference last, so that ordering by the
    // conference rather than by the series would put it second
    long earlier = event(calendar, null);
    long later = event(calendar, null);
    conference(later, JITSI, "https://host/jitsi/meet/g_order-call");
    conference(earlier, JITSI, "https://host/jitsi/meet/g_order-call");
    entityManager.getTransaction().commit();
    entityManager.clear();

    List<EventConferenceMatch> matches = storage.findConferencesHoldingSegment(JITSI, "/g_order-call", 50);
    // The expected order follows series creation, not the order in which the conferences were
    // inserted.
    assertEquals(List.of(earlier, later), matches.stream().map(EventConferenceMatch::seriesId).toList());
    // the limit then keeps what was created first, deterministically
    assertEquals(List.of(earlier),
                 storage.findConferencesHoldingSegment(JITSI, "/g_order-call", 1).stream()
                        .map(EventConferenceMatch::seriesId)
                        .toList(),
                 "the limit keeps the series created first");
  }

  private long calendar() {
    CalendarEntity calendar = new CalendarEntity();
    calendar.setOwnerId(1L);
    calendar.setColor("#000000");
    calendar.setCreatedDate(new Date());
    entityManager.persist(calendar);
    // Flushing right after persist makes the generated id available to return.
    entityManager.flush();
    return calendar.getId();
  }

  private long event(long calendarId, Long parentId) {
    EventEntity event = new EventEntity();
    event.setCalendar(entityManager.find(CalendarEntity.class, calendarId));
    event.setCreatorId(1L);
    event.setModifierId(1L);
    event.setCreatedDate(new Date());
    // Fixed start and end instants are enough here; an occurrence reuses the start as its
    // occurrence id.
    event.setStartDate(new Date(2_000_000L));
    event.setEndDate(new Date(3_000_000L));
    event.setAvailability(EventAvailability.BUSY);
    event.setStatus(EventStatus.CONFIRMED);
    if (parentId != null) {
      event.setParent(entityManager.find(EventEntity.class, parentId));
      event.setOccurrenceId(new Date(2_000_000L));
    }
    entityManager.persist(event);
    entityManager.flush();
    return event.getId();
  }

  private void conference(long eventId, String type, String link) {
    EventConferenceEntity conference = new EventConferenceEntity();
    conference.setEvent(entityManager.find(EventEntity.class, eventId));
    conference.setType(type);
    conference.setUrl(link);
    entityManager.persist(conference);
    // Flushed right away, so the row exists before the transaction commits and before any later
    // find.
    entityManager.flush();
  }

  /**
   * Serves the DAO the test's entity manager directly, without a container.
   */
  private static class EntityManagerConferenceDAO<E> extends EventConferenceDAO {

    private final EntityManager entityManager;

    EntityManagerConferenceDAO(EntityManager entityManager) {
      this.entityManager = entityManager;
    }

    /**
     * Overridden so the DAO's queries run on the test's entity manager, which the test opens and
     * closes itself.
     */
    protected EntityManager getEntityManager() {
      return entityManager;
    }

  }

}
