/*
 * Starts the agenda add-on as a standalone program and serves its HTTP endpoints. boot applies the
 * schema, loads a properties data file, and seeds users, groups and spaces through seed. It then
 * refreshes the Spring context and creates one calendar per seeded user and space. serveSpring and
 * serveJaxRs expose that context's controllers and resources on loopback. Both wrap each request
 * in signIn and signOut, which bind a ConversationState and an entity manager. The static GROUPS
 * map filled by seed supplies the groups signIn gives the user, so boot must run before either
 * server takes requests.
 */
package org.welvelix.agenda.example;

import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseFilter;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.DelegatingWebMvcConfiguration;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

import com.sun.net.httpserver.HttpServer;

import io.meeds.portal.permlink.service.PermanentLinkService;
import io.meeds.pwa.service.PwaNotificationService;
import io.meeds.social.translation.service.TranslationService;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.welvelix.agenda.AgendaConfiguration;
import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.service.AgendaCalendarService;
import org.welvelix.commons.api.notification.channel.ChannelManager;
import org.welvelix.commons.api.notification.service.WebNotificationService;
import org.welvelix.commons.api.notification.service.setting.PluginContainer;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.portal.config.UserACL;
import org.welvelix.portal.config.UserPortalConfigService;
import org.welvelix.services.cache.CacheService;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.resources.ResourceBundleService;
import org.welvelix.services.resources.impl.ResourceBundleServiceImpl;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.web.security.codec.CodecInitializer;
import org.welvelix.ws.frameworks.cometd.ContinuationService;

/**
 * The start of the add-on: it does the platform's part and no more. It builds an HSQLDB database in
 * memory with the add-on's changelog, seeds the stand-in user directory from a data file, starts the
 * add-on's Spring configuration with the platform stand-ins, then serves the Spring REST controllers
 * (on embedded Tomcat) and the JAX-RS resources (on Jersey over the JDK HTTP server), both on
 * 127.0.0.1. A stand-in sign-in takes the user name from the request header {@value #USER_HEADER}.
 */
public class AgendaExample {

  /**
   * A request without this header runs with no ConversationState, since signIn then sets it to
   * null.
   */
  public static final String USER_HEADER = "X-Agenda-User";

  private static final String CHANGELOG   = "db/changelog/agenda-rdbms.db.changelog.xml";

  /**
   * Used as the bind address for both servers, so they accept connections from this machine only.
   */
  private static final String HOST        = "127.0.0.1";

  /** The groups of each user of the data file, which the sign-in gives the signed-in identity. */
  private static final Map<String, Set<String>> GROUPS = new ConcurrentHashMap<>();

  /**
   * The data file is the first argument, else a file of that name in the working directory.
   */
  public static void main(String[] args) throws Exception {
    Path dataFile = Path.of(args.length > 0 ? args[0] : "agenda-example-data.properties");
    AnnotationConfigApplicationContext context = boot("jdbc:hsqldb:mem:agenda-example", dataFile);
    // Ports come from system properties, for example -Dagenda.jaxrs.port=9000, and default to 8080
    // and 8081.
    int springPort = Integer.getInteger("agenda.spring.port", 8080);
    int jaxRsPort = Integer.getInteger("agenda.jaxrs.port", 8081);
    Tomcat tomcat = serveSpring(context, springPort);
    serveJaxRs(context, jaxRsPort);
    System.out.println("Spring REST controllers: http://" + HOST + ":" + springPort + "/");
    System.out.println("JAX-RS resources:        http://" + HOST + ":" + jaxRsPort + "/");
    System.out.println("Sign in with the header " + USER_HEADER + ": <user name>. Stop with Ctrl+C.");
    // Blocks the main thread until Tomcat's server is shut down; the Jersey server keeps serving
    // alongside it.
    tomcat.getServer().await();
  }

  /**
   * Starts the add-on on a new in-memory database, with the users and spaces of the data file.
   *
   * @return the add-on's Spring context, its components also put into the current platform container
   */
  public static AnnotationConfigApplicationContext boot(String jdbcUrl, Path dataFile) throws Exception {
    // The changelog runs over a plain JDBC connection on the same URL the persistence unit gets
    // below, so both see the same in-memory database.
    try (Connection connection = DriverManager.getConnection(jdbcUrl, "sa", "")) {
      new Liquibase(CHANGELOG,
                    new ClassLoaderResourceAccessor(),
                    DatabaseFactory.getInstance()
                                   .findCorrectDatabaseImplementation(new JdbcConnection(connection))).update(new Contexts(),
                                                                                                            new LabelExpression());
    }
    EntityManagerFactory entityManagerFactory = Persistence.createEntityManagerFactory("agenda",
                                                                                       Map.of("jakarta.persistence.jdbc.url",
                                                                                              jdbcUrl));
    IdentityManager identityManager = new IdentityManager();
    // Providers must be registered before seed creates identities with them.
    Arrays.asList("organization", "space", "GUEST_USER").forEach(identityManager::registerIdentityProvider);
    OrganizationService organizationService = new OrganizationService();
    SpaceService spaceService = new SpaceService();
    // The file is read as UTF-8, so non-ASCII names and labels load intact.
    Properties data = new Properties();
    try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
      data.load(reader);
    }
    // Seeding happens before the context is refreshed, so users and spaces already exist when the
    // add-on's components start.
    List<org.welvelix.social.core.identity.model.Identity> owners = seed(data,
                                                                        organizationService,
                                                                        identityManager,
                                                                        spaceService);

    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.registerBean(EntityManagerService.class, () -> new EntityManagerService(entityManagerFactory));
    context.registerBean(ListenerService.class, ListenerService::new);
    context.registerBean(IdentityManager.class, () -> identityManager);
    context.registerBean(OrganizationService.class, () -> organizationService);
    context.registerBean(SpaceService.class, () -> spaceService);
    context.registerBean(CacheService.class, CacheService::new);
    context.registerBean(CodecInitializer.class, CodecInitializer::new);
    context.registerBean(ContinuationService.class, ContinuationService::new);
    context.registerBean(ProfilePropertyService.class, () -> {
      // The e-mail addresses are shown, so the attendee export lists them and a typed address finds its user.
      ProfilePropertyService profilePropertyService = new ProfilePropertyService();
      profilePropertyService.createPropertySetting(new ProfilePropertySetting(0, "email", "text", true, true, true, true));
      return profilePropertyService;
    });
    context.registerBean(PluginContainer.class, PluginContainer::new);
    context.registerBean(ChannelManager.class, ChannelManager::new);
    context.registerBean(WebNotificationService.class, WebNotificationService::new);
    context.registerBean(PwaNotificationService.class, PwaNotificationService::new);
    context.registerBean(ResourceBundleService.class, () -> new ResourceBundleServiceImpl("locale.notification.Agenda",
                                                                                          "locale.agenda.Agenda"));
    // The platform's MCP server loads the add-on's tools and space scope resolvers under this profile.
    context.getEnvironment().setActiveProfiles("mcp-server");
    context.registerBean(UserPortalConfigService.class, () -> new UserPortalConfigService());
    context.registerBean(UserACL.class, UserACL::new);
    context.registerBean(PermanentLinkService.class, PermanentLinkService::new);
    // The labels the data file gives a field of an object, in the reader's language, else in English.
    context.registerBean(TranslationService.class, () -> (objectType, objectId, fieldName, locale) -> {
      // The trailing empty part leaves a final dot, so the keys look like
      // "translation.event.12.title.fr". A French reader gets that key. Failing it, the lookup
      // falls back to "translation.event.12.title.en", and otherwise returns null.
      String key = String.join(".", "translation", objectType, objectId, fieldName, "");
      return data.getProperty(key + locale.getLanguage(), data.getProperty(key + Locale.ENGLISH.getLanguage()));
    });
    context.register(AgendaConfiguration.class);
    context.refresh();
    // Each user and space starts with a calendar of its own, as the agenda page gives them.
    AgendaCalendarService calendarService = context.getBean(AgendaCalendarService.class);
    for (org.welvelix.social.core.identity.model.Identity owner : owners) {
      Calendar calendar = calendarService.createCalendar(new Calendar(0,
                                                                      Long.parseLong(owner.getId()),
                                                                      false,
                                                                      owner.getProfile().getFullName(),
                                                                      null,
                                                                      null,
                                                                      null));
      System.out.println("Calendar " + calendar.getId() + " of " + owner.getProviderId() + " " + owner.getRemoteId());
    }
    return context;
  }

  private static List<org.welvelix.social.core.identity.model.Identity> seed(Properties data,
                                                                          OrganizationService organizationService,
                                                                          IdentityManager identityManager,
                                                                          SpaceService spaceService) {
    List<org.welvelix.social.core.identity.model.Identity> owners = new ArrayList<>();
    // Keys are sorted so the seeding order does not depend on the iteration order of Properties.
    // Each value is split on "|".
    for (String key : new TreeSet<>(data.stringPropertyNames())) {
      String[] values = data.getProperty(key).split("\\|");
      // "group.<name>" lists members separated by commas; each trimmed member gains <name> in
      // GROUPS, and a user may belong to several groups.
      if (key.startsWith("group.")) {
        Arrays.stream(values[0].split(","))
              .map(String::trim)
              .forEach(member -> GROUPS.computeIfAbsent(member, user -> new HashSet<>()).add(key.substring("group.".length())));
      }
      // "user.<name>" holds "Full Name|e-mail". The full name splits at its first space, so "First
      // Second Third" gives first name "First" and last name "Second Third". A value without "|"
      // throws ArrayIndexOutOfBoundsException.
      if (key.startsWith("user.")) {
        String userName = key.substring("user.".length());
        String[] names = values[0].split(" ", 2);
        organizationService.getUserHandler()
                           .createUser(new User(userName, names[0], names.length > 1 ? names[1] : "", values[1], true), false);
        org.welvelix.social.core.identity.model.Identity identity = identityManager.getOrCreateIdentity("organization", userName);
        identity.getProfile().setFullName(values[0]);
        identity.getProfile().setEmail(values[1]);
        owners.add(identity);
      }
    }
    // Spaces come in a second pass, after every user exists, so managers and members can be
    // resolved.
    for (String key : new TreeSet<>(data.stringPropertyNames())) {
      if (key.startsWith("space.")) {
        // "space.<prettyName>" holds "Display name|manager|member,member"; the member list is
        // optional.
        String[] values = data.getProperty(key).split("\\|");
        Space space = new Space();
        space.setPrettyName(key.substring("space.".length()));
        space.setDisplayName(values[0]);
        spaceService.createSpace(space);
        spaceService.setManager(space, values[1], true);
        // The manager is also added as a member, so it need not appear in the member list.
        spaceService.addMember(space, values[1]);
        if (values.length > 2) {
          Arrays.stream(values[2].split(",")).map(String::trim).forEach(member -> spaceService.addMember(space, member));
        }
        org.welvelix.social.core.identity.model.Identity identity = identityManager.getOrCreateIdentity("space",
                                                                                                        space.getPrettyName());
        identity.getProfile().setFullName(values[0]);
        owners.add(identity);
      }
    }
    return owners;
  }

  /**
   * Serves the Spring MVC controllers of the add-on's context with a DispatcherServlet.
   */
  public static Tomcat serveSpring(AnnotationConfigApplicationContext agendaContext, int port) throws Exception {
    // The web context is a child of the add-on's context; WebConfiguration lets it map controllers
    // that are beans of that parent.
    AnnotationConfigWebApplicationContext webContext = new AnnotationConfigWebApplicationContext();
    webContext.setParent(agendaContext);
    webContext.register(WebConfiguration.class, AgendaTimelinePortalHost.class);
    Tomcat tomcat = new Tomcat();
    tomcat.setHostname(HOST);
    // A fresh temporary base directory for each start, so runs do not share Tomcat's work files.
    tomcat.setBaseDir(Files.createTempDirectory("agenda-tomcat").toString());
    tomcat.getConnector().setPort(port);
    // setHostname only names the host; this address property is what binds the connector to
    // loopback.
    tomcat.getConnector().setProperty("address", HOST);
    Context servletContext = tomcat.addContext("", null);
    // Load-on-startup 1 initialises the DispatcherServlet when Tomcat starts, not on the first
    // request.
    Tomcat.addServlet(servletContext, "dispatcher", new DispatcherServlet(webContext)).setLoadOnStartup(1);
    servletContext.addServletMappingDecoded("/*", "dispatcher");
    FilterDef signIn = new FilterDef();
    signIn.setFilterName("signIn");
    signIn.setFilter(signInFilter(agendaContext.getBean(EntityManagerService.class)));
    servletContext.addFilterDef(signIn);
    FilterMap signInMapping = new FilterMap();
    signInMapping.setFilterName("signIn");
    signInMapping.addURLPattern("/*");
    servletContext.addFilterMap(signInMapping);
    tomcat.start();
    return tomcat;
  }

  /**
   * Serves the JAX-RS resources of the add-on's context with Jersey.
   */
  public static HttpServer serveJaxRs(AnnotationConfigApplicationContext agendaContext, int port) {
    EntityManagerService entityManagerService = agendaContext.getBean(EntityManagerService.class);
    ResourceConfig resources = new ResourceConfig();
    resources.register(JacksonFeature.class);
    // The request filter signs in and the response filter signs out, so each resource call runs
    // between the two.
    resources.register((ContainerRequestFilter) request -> signIn(entityManagerService,
                                                                  request.getHeaderString(USER_HEADER)));
    resources.register((ContainerResponseFilter) (request, response) -> signOut(entityManagerService));
    // The Spring beans annotated with @Path are registered as instances, so Jersey uses them with
    // their injected dependencies and does not create its own.
    agendaContext.getBeansWithAnnotation(javax.ws.rs.Path.class).values().forEach(resources::registerInstances);
    // The server starts as soon as it is created; the return value is only needed to stop it.
    return JdkHttpServerFactory.createHttpServer(URI.create("http://" + HOST + ":" + port + "/"), resources);
  }

  /**
   * The stand-in sign-in: the user named by the header is signed in for the request, which runs
   * with an entity manager of its own, as the platform's request handling gives it.
   */
  private static Filter signInFilter(EntityManagerService entityManagerService) {
    return (request, response, chain) -> {
      String userName = ((HttpServletRequest) request).getHeader(USER_HEADER);
      signIn(entityManagerService, userName);
      try {
        // The wrapper makes getRemoteUser return the header value, or null when the header is
        // absent.
        chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
          @Override
          public String getRemoteUser() {
            return userName;
          }
        }, response);
      } finally {
        // Runs even when the chain throws, so the thread never keeps the identity or the request
        // of a finished call.
        signOut(entityManagerService);
      }
    };
  }

  private static void signIn(EntityManagerService entityManagerService, String userName) {
    // The identity gets the user's groups from GROUPS, or none if the user is in no group of the
    // data file; for example, a member of "group.staff" gets "staff".
    ConversationState.setCurrent(userName == null ? null
                                                  : new ConversationState(new Identity(userName, GROUPS.getOrDefault(userName, Set.of()))));
    // The request starts after the identity is set, so code run inside the request can read the
    // signed-in identity.
    entityManagerService.startRequest();
  }

  private static void signOut(EntityManagerService entityManagerService) {
    // The steps run in reverse order of signIn: the request ends first, then the identity is
    // cleared.
    entityManagerService.endRequest();
    ConversationState.setCurrent(null);
  }

  /**
   * Spring MVC, finding its controllers among the beans of the add-on's context.
   */
  @Configuration
  static class WebConfiguration extends DelegatingWebMvcConfiguration {

    @Override
    protected RequestMappingHandlerMapping createRequestMappingHandlerMapping() {
      RequestMappingHandlerMapping mapping = super.createRequestMappingHandlerMapping();
      // Spring MVC looks only at the web context's own beans unless this is set, so without it no
      // controller of the add-on's context would be mapped.
      mapping.setDetectHandlerMethodsInAncestorContexts(true);
      return mapping;
    }
  }
}
