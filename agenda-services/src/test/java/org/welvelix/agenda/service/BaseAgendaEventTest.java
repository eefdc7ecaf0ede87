/*
 * Abstract JUnit base that runs each test against the agenda services on a shared in-memory
 * database. The first setUpAgenda builds the static Fixture once. The Fixture creates the schema
 * with Liquibase, starts the Spring context of AgendaConfiguration, and seeds users, a space, two
 * calendars and a remote provider. Every setUpAgenda then fetches the services and identities from
 * the PortalContainer and opens a request with begin(). tearDownAgenda clears manager roles,
 * closes that request, and deletes all events in a request of its own. LAST_EVENT_UPDATE is static
 * state shared by the listener the Fixture registers and by every test instance.
 */
package org.welvelix.agenda.service;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import io.meeds.pwa.service.PwaNotificationService;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.welvelix.agenda.AgendaConfiguration;
import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.constant.EventAvailability;
import org.welvelix.agenda.constant.EventRecurrenceFrequency;
import org.welvelix.agenda.constant.EventRecurrenceType;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.constant.ReminderPeriodType;
import org.welvelix.agenda.model.AgendaEventModification;
import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventConference;
import org.welvelix.agenda.model.EventRecurrence;
import org.welvelix.agenda.model.EventReminder;
import org.welvelix.agenda.model.RemoteEvent;
import org.welvelix.agenda.model.RemoteProvider;
import org.welvelix.agenda.storage.AgendaEventStorage;
import org.welvelix.commons.api.notification.channel.ChannelManager;
import org.welvelix.commons.api.notification.service.WebNotificationService;
import org.welvelix.commons.api.notification.service.setting.PluginContainer;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.PortalContainer;
import org.welvelix.services.cache.CacheService;
import org.welvelix.services.listener.Listener;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.resources.ResourceBundleService;
import org.welvelix.services.resources.impl.ResourceBundleServiceImpl;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.web.security.codec.CodecInitializer;
import org.welvelix.ws.frameworks.cometd.ContinuationService;
import org.junit.After;
import org.junit.Before;

/**
 * Starts the add-on once per JVM, as the platform would, on an HSQLDB database built by its
 * changelog: testuser1 to testuser5 and root, a space managed by root with testuser1 to testuser3
 * as members, the personal calendar of testuser1, the calendar of the space and a remote provider.
 * Each test runs in a request of its own.
 */
public abstract class BaseAgendaEventTest {

  /**
   * Name shared by REMOTE_EVENT and the remote provider the Fixture saves, so the two refer to the
   * same provider.
   */
  protected static final String                                   REMOTE_PROVIDER_NAME  = "agendaTestProvider";

  /**
   * All numeric fields are 0 and the remote id is "remoteEventId", under the provider named above.
   */
  protected static final RemoteEvent                              REMOTE_EVENT          = new RemoteEvent(0,
                                                                                                          0,
                                                                                                          0,
                                                                                                          "remoteEventId",
                                                                                                          0,
                                                                                                          REMOTE_PROVIDER_NAME);

  /**
   * Static because the listener is registered once, in the Fixture, and must write where every
   * later test instance reads. Nothing in this class clears it, so it keeps the notice of an
   * earlier test until a new one is published.
   */
  private static final AtomicReference<AgendaEventModification> LAST_EVENT_UPDATE     = new AtomicReference<>();

  /**
   * Null until the first setUpAgenda of the JVM; later tests reuse it and therefore the same
   * database.
   */
  private static Fixture                                         fixture;

  protected PortalContainer                                      container;

  protected EntityManagerService                                 entityManagerService;

  protected ListenerService                                      listenerService;

  protected IdentityManager                                      identityManager;

  protected SpaceService                                         spaceService;

  protected AgendaCalendarService                                agendaCalendarService;

  protected AgendaEventService                                   agendaEventService;

  protected AgendaEventAttendeeService                           agendaEventAttendeeService;

  protected AgendaEventConferenceService                         agendaEventConferenceService;

  protected AgendaEventReminderService                           agendaEventReminderService;

  protected AgendaRemoteEventService                             agendaRemoteEventService;

  protected AgendaEventDatePollService                           agendaEventDatePollService;

  protected AgendaUserSettingsService                            agendaUserSettingsService;

  protected AgendaEventStorage                                   agendaEventStorage;

  protected Identity                                             testuser1Identity;

  protected Identity                                             testuser2Identity;

  protected Identity                                             testuser3Identity;

  protected Identity                                             testuser4Identity;

  protected Identity                                             testuser5Identity;

  protected Identity                                             spaceIdentity;

  protected Space                                                space;

  protected Calendar                                             calendar;

  protected Calendar                                             spaceCalendar;

  protected RemoteProvider                                       remoteProvider;

  /** The last update notice published, set by a listener of exo.agenda.event.updated. */
  protected AtomicReference<AgendaEventModification>             eventUpdateReference = LAST_EVENT_UPDATE;

  @Before
  public void setUpAgenda() throws Exception {
    // Built lazily on the first test, so the database, users and calendars are shared by all tests
    // that follow.
    if (fixture == null) {
      fixture = new Fixture();
    }
    container = PortalContainer.getInstance();
    entityManagerService = container.getComponentInstanceOfType(EntityManagerService.class);
    listenerService = container.getComponentInstanceOfType(ListenerService.class);
    identityManager = container.getComponentInstanceOfType(IdentityManager.class);
    spaceService = container.getComponentInstanceOfType(SpaceService.class);
    agendaCalendarService = container.getComponentInstanceOfType(AgendaCalendarService.class);
    agendaEventService = container.getComponentInstanceOfType(AgendaEventService.class);
    agendaEventAttendeeService = container.getComponentInstanceOfType(AgendaEventAttendeeService.class);
    agendaEventConferenceService = container.getComponentInstanceOfType(AgendaEventConferenceService.class);
    agendaEventReminderService = container.getComponentInstanceOfType(AgendaEventReminderService.class);
    agendaRemoteEventService = container.getComponentInstanceOfType(AgendaRemoteEventService.class);
    agendaEventDatePollService = container.getComponentInstanceOfType(AgendaEventDatePollService.class);
    agendaUserSettingsService = container.getComponentInstanceOfType(AgendaUserSettingsService.class);
    agendaEventStorage = container.getComponentInstanceOfType(AgendaEventStorage.class);
    // Returns the identities the Fixture already created; their ids are numeric strings that the
    // helpers parse as long.
    testuser1Identity = identityManager.getOrCreateIdentity("organization", "testuser1");
    testuser2Identity = identityManager.getOrCreateIdentity("organization", "testuser2");
    testuser3Identity = identityManager.getOrCreateIdentity("organization", "testuser3");
    testuser4Identity = identityManager.getOrCreateIdentity("organization", "testuser4");
    testuser5Identity = identityManager.getOrCreateIdentity("organization", "testuser5");
    // Space identities are keyed by provider "space" and the pretty name of the space.
    spaceIdentity = identityManager.getOrCreateIdentity("space", Fixture.SPACE_NAME);
    space = spaceService.getSpaceByPrettyName(Fixture.SPACE_NAME);
    calendar = fixture.calendar;
    spaceCalendar = fixture.spaceCalendar;
    remoteProvider = fixture.remoteProvider;
    // Called last, so the test body runs with an entity manager bound to its thread;
    // tearDownAgenda ends it.
    begin();
  }

  /**
   * Order matters: roles are reset while the test's request is still open, that request is ended,
   * and only then are the events deleted in a fresh request.
   */
  @After
  public void tearDownAgenda() {
    // A test that makes a member a manager of the space leaves the next tests the fixture's roles.
    List.of("testuser1", "testuser2", "testuser3", "testuser4", "testuser5")
        .forEach(userName -> spaceService.setManager(space, userName, false));
    // Ending the test's request first means the deletion below does not share the entity manager
    // or the cached entities of the test.
    end();
    deleteEvents();
  }

  /**
   * Deletes the events a test leaves, with all they hold, so that no test reads another's.
   */
  private void deleteEvents() {
    // Opens its own request because tearDownAgenda has just ended the test's request.
    begin();
    EntityManager entityManager = entityManagerService.getEntityManager();
    entityManager.getTransaction().begin();
    try {
      // Ids are read before deleting so the storage cache can be evicted for exactly these events
      // afterwards.
      List<?> eventIds = entityManager.createNativeQuery("SELECT EVENT_ID FROM EXO_AGENDA_EVENT").getResultList();
      // Rows that point at an event are deleted first. Then come events with a parent, then the
      // remaining events, so no row still refers to a deleted event.
      for (String table : List.of("EXO_AGENDA_ATTENDEE",
                                  "EXO_AGENDA_CONFERENCE",
                                  "EXO_AGENDA_REMINDER",
                                  "EXO_AGENDA_DATE_OPTION",
                                  "EXO_AGENDA_RECURRENCE")) {
        entityManager.createNativeQuery("DELETE FROM " + table).executeUpdate();
      }
      entityManager.createNativeQuery("DELETE FROM EXO_AGENDA_EVENT WHERE PARENT_EVENT_ID IS NOT NULL").executeUpdate();
      entityManager.createNativeQuery("DELETE FROM EXO_AGENDA_EVENT").executeUpdate();
      entityManager.getTransaction().commit();
      // Eviction comes after the commit, so a later read cannot reload a cached event that is
      // gone. The native query returns a driver-specific Number, hence the conversion through
      // longValue.
      agendaEventStorage.evictEvents(eventIds.stream().map(id -> ((Number) id).longValue()).toList());
    } finally {
      // Runs even if a statement fails, so the request is never left bound to the thread.
      end();
    }
  }

  /**
   * @return an unsaved event of the personal calendar of testuser1, repeated daily for a week
   */
  protected Event newEventInstance(ZonedDateTime start, ZonedDateTime end, boolean allDay) {
    // Calendar, summary, status and availability are fixed. The start, end, all-day flag and time
    // zone come from the arguments.
    Event event = new Event();
    event.setCalendarId(calendar.getId());
    event.setSummary("eventSummary");
    event.setDescription("eventDescription");
    event.setLocation("eventLocation");
    event.setColor("#FFFFFF");
    event.setStatus(EventStatus.CONFIRMED);
    event.setAvailability(EventAvailability.BUSY);
    // The time zone of the event is the zone of the given start, so callers choose it through the
    // ZonedDateTime they pass.
    event.setTimeZoneId(start.getZone());
    event.setStart(start);
    event.setEnd(end);
    event.setAllDay(allDay);
    EventRecurrence recurrence = new EventRecurrence();
    recurrence.setType(EventRecurrenceType.DAILY);
    recurrence.setFrequency(EventRecurrenceFrequency.DAILY);
    recurrence.setInterval(1);
    // Recurrence ends seven calendar days after the start date; for example, a start on a Monday
    // ends the series on the following Monday.
    recurrence.setUntil(start.toLocalDate().plusDays(7));
    event.setRecurrence(recurrence);
    return event;
  }

  /**
   * Creates the event with the given attendees, who have not answered yet, a conference and a
   * reminder of its creator.
   */
  protected Event createEvent(Event event, long creatorIdentityId, Identity... attendees) throws Exception {
    // Every attendee gets response NEEDS_ACTION, and its identity id string is parsed as long;
    // passing no attendees gives an empty list.
    List<EventAttendee> eventAttendees = Arrays.stream(attendees)
                                               .map(attendee -> new EventAttendee(0,
                                                                                  Long.parseLong(attendee.getId()),
                                                                                  EventAttendeeResponse.NEEDS_ACTION))
                                               .toList();
    // One conference of type "webrtc" with the uri "conf_uri".
    List<EventConference> conferences = List.of(new EventConference(0, 0, "webrtc", "conf_uri", null, null, null));
    // A single reminder owned by the creator, 10 minutes before the event.
    List<EventReminder> reminders = List.of(new EventReminder(0, 0, creatorIdentityId, 10, ReminderPeriodType.MINUTE, null));
    return agendaEventService.createEvent(event, eventAttendees, conferences, reminders, null, null, false, creatorIdentityId);
  }

  protected ZonedDateTime getDate() {
    // Nanoseconds are dropped, so 10:15:30.123456789 becomes 10:15:30 and the value has
    // whole-second precision.
    return ZonedDateTime.now().withNano(0);
  }

  /**
   * @return the fields argument of updateEventFields giving one field one value
   */
  protected Map<String, List<String>> getFields(String name, String value) {
    // The map and list are immutable, so callers must not add to them.
    return Map.of(name, List.of(value));
  }

  /**
   * Writes the capacity-reached mark of an event in a transaction of its own.
   */
  protected void saveCapacityReachedDate(long eventId, ZonedDateTime capacityReachedDate) {
    // Needs an open request from begin(), since the entity manager is the one bound to the thread.
    EntityManager entityManager = entityManagerService.getEntityManager();
    entityManager.getTransaction().begin();
    try {
      agendaEventStorage.saveCapacityReachedDate(eventId, capacityReachedDate);
      entityManager.getTransaction().commit();
    } finally {
      // After a successful commit the transaction is no longer active, so only a failure before
      // the commit is rolled back.
      if (entityManager.getTransaction().isActive()) {
        entityManager.getTransaction().rollback();
      }
    }
  }

  /** Starts a request: an entity manager is bound to the thread. */
  protected void begin() {
    // Each begin() must be matched by one end(); setUpAgenda and tearDownAgenda already form one
    // such pair around every test.
    entityManagerService.startRequest();
  }

  /** Ends the request of the thread. */
  protected void end() {
    entityManagerService.endRequest();
  }

  /** Ends the request and starts another, whose reads come from the database anew. */
  protected void restartTransaction() {
    // Calling this inside a test keeps the begin/end pairs balanced, because the new request is
    // ended by tearDownAgenda.
    end();
    begin();
  }

  /**
   * The add-on started once per JVM with the platform stand-ins, and the users, space and calendars
   * the tests share.
   */
  private static final class Fixture {

    /**
     * Pretty name of the space; setUpAgenda uses it to look up both the space and its identity.
     */
    static final String    SPACE_NAME = "agenda_space";

    final Calendar         calendar;

    final Calendar         spaceCalendar;

    final RemoteProvider   remoteProvider;

    Fixture() throws Exception {
      // System.nanoTime makes the URL unique, so each Fixture gets a database of its own.
      String url = "jdbc:hsqldb:mem:agenda-" + System.nanoTime();
      // The schema is applied over a plain JDBC connection before the JPA factory is created on
      // the same URL.
      try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
        Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
        new Liquibase("db/changelog/agenda-rdbms.db.changelog.xml",
                      new ClassLoaderResourceAccessor(),
                      database).update(new Contexts(), new LabelExpression());
      }
      // The URL override points the "agenda" persistence unit at the database just built.
      // Hibernate instantiates the statement inspector from its class name.
      EntityManagerFactory entityManagerFactory =
                                                Persistence.createEntityManagerFactory("agenda",
                                                                                       Map.of("jakarta.persistence.jdbc.url",
                                                                                              url,
                                                                                              "hibernate.session_factory.statement_inspector",
                                                                                              RecordingStatementInspector.class.getName()));
      // Providers are registered before any getOrCreateIdentity call uses them.
      IdentityManager identityManager = new IdentityManager();
      identityManager.registerIdentityProvider("organization");
      identityManager.registerIdentityProvider("space");
      identityManager.registerIdentityProvider("GUEST_USER");
      // These instances are kept as locals because the seeding below must act on the same objects
      // that the context receives.
      SpaceService spaceService = new SpaceService();
      ListenerService listenerService = new ListenerService();
      OrganizationService organizationService = new OrganizationService();

      // Beans are supplied as prebuilt or new instances; AgendaConfiguration is registered last,
      // and refresh creates the add-on's components on top of them.
      AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
      context.registerBean(EntityManagerService.class, () -> new EntityManagerService(entityManagerFactory));
      context.registerBean(ListenerService.class, () -> listenerService);
      context.registerBean(IdentityManager.class, () -> identityManager);
      context.registerBean(SpaceService.class, () -> spaceService);
      context.registerBean(CacheService.class, CacheService::new);
      context.registerBean(CodecInitializer.class, CodecInitializer::new);
      context.registerBean(ContinuationService.class, ContinuationService::new);
      context.registerBean(OrganizationService.class, () -> organizationService);
      context.registerBean(ProfilePropertyService.class, ProfilePropertyService::new);
      context.registerBean(PluginContainer.class, PluginContainer::new);
      context.registerBean(ChannelManager.class, ChannelManager::new);
      context.registerBean(WebNotificationService.class, WebNotificationService::new);
      context.registerBean(PwaNotificationService.class, PwaNotificationService::new);
      context.registerBean(ResourceBundleService.class, () -> new ResourceBundleServiceImpl("locale.notification.Agenda"));
      context.register(AgendaConfiguration.class);
      context.refresh();

      for (String userName : List.of("testuser1", "testuser2", "testuser3", "testuser4", "testuser5", "root")) {
        Identity user = identityManager.getOrCreateIdentity("organization", userName);
        user.getProfile().setFullName(userName.substring(0, 1).toUpperCase() + userName.substring(1));
        user.getProfile().setEmail(userName + "@example.org");
        organizationService.getUserHandler()
                           .createUser(new User(userName, user.getProfile().getFullName(), "", userName + "@example.org", true),
                                       false);
      }
      // root is made manager of the space; testuser1 to testuser3 are added as members, and
      // testuser4 and testuser5 are not.
      Space space = new Space();
      space.setPrettyName(SPACE_NAME);
      space.setDisplayName("Agenda space");
      spaceService.createSpace(space);
      spaceService.setManager(space, "root", true);
      List.of("testuser1", "testuser2", "testuser3").forEach(userName -> spaceService.addMember(space, userName));
      Identity spaceIdentity = identityManager.getOrCreateIdentity("space", SPACE_NAME);
      spaceIdentity.getProfile().setFullName(space.getDisplayName());

      // Keeps only the source of the latest notice; each publication replaces the previous value.
      listenerService.addListener(AgendaEventServiceImpl.EVENT_UPDATED, new Listener<AgendaEventModification, Object>() {
        @Override
        public void onEvent(org.welvelix.services.listener.Event<AgendaEventModification, Object> event) {
          LAST_EVENT_UPDATE.set(event.getSource());
        }
      });

      AgendaCalendarService calendarService = context.getBean(AgendaCalendarService.class);
      long testuser1Id = Long.parseLong(identityManager.getOrCreateIdentity("organization", "testuser1").getId());
      // The personal calendar is owned by testuser1's identity id, and the space calendar by the
      // space identity id.
      calendar = calendarService.createCalendar(new Calendar(0, testuser1Id, false, "testuser1", null, "#1E88E5", null));
      spaceCalendar = calendarService.createCalendar(new Calendar(0,
                                                                  Long.parseLong(spaceIdentity.getId()),
                                                                  false,
                                                                  space.getDisplayName(),
                                                                  null,
                                                                  "#43A047",
                                                                  null));
      // Saved through the service bean, so the provider has its stored id when tests use it.
      remoteProvider = context.getBean(AgendaRemoteEventService.class)
                              .saveRemoteProvider(new RemoteProvider(0, REMOTE_PROVIDER_NAME, null, true));
    }
  }
}
