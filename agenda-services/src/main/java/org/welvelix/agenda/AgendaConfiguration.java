/*
 * Builds the agenda add-on as a Spring context. The ten DAOs feed the storages, the storages feed
 * the services, and the services feed the REST resources, listeners and notification plugins. Each
 * piece is wired by constructor from the results of other bean methods or from platform beans such
 * as IdentityManager and ListenerService. Many bean methods do more than construct: they also
 * register the new object with the ListenerService, the PluginContainer, the ChannelManager or the
 * PwaNotificationService. With Spring's default singleton scope, that registration happens once,
 * when the bean is first created. Several beans read ExoContainerContext.getCurrentContainer() or
 * PortalContainer.getInstance(), so a platform container has to be current on the thread while the
 * context starts.
 */
package org.welvelix.agenda;

import io.meeds.pwa.plugin.PwaNotificationPlugin;
import io.meeds.pwa.service.PwaNotificationService;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

import org.welvelix.agenda.dao.CalendarDAO;
import org.welvelix.agenda.dao.EventAttendeeDAO;
import org.welvelix.agenda.dao.EventConferenceDAO;
import org.welvelix.agenda.dao.EventDAO;
import org.welvelix.agenda.dao.EventDateOptionDAO;
import org.welvelix.agenda.dao.EventDateVoteDAO;
import org.welvelix.agenda.dao.EventRecurrenceDAO;
import org.welvelix.agenda.dao.EventReminderDAO;
import org.welvelix.agenda.dao.RemoteEventDAO;
import org.welvelix.agenda.dao.RemoteProviderDAO;
import org.welvelix.agenda.listener.AgendaCalendarSubscriptionCleanupListener;
import org.welvelix.agenda.listener.AgendaEventCapacityReachedListener;
import org.welvelix.agenda.listener.AgendaEventPromotedListener;
import org.welvelix.agenda.listener.AgendaEventReplyListener;
import org.welvelix.agenda.listener.AgendaSpaceSubscriptionColorListener;
import org.welvelix.agenda.listener.AgendaWebSocketEventReplyListener;
import org.welvelix.agenda.listener.analytics.AgendaSavedEventListener;
import org.welvelix.agenda.notification.plugin.AgendaBaseNotificationPlugin;
import org.welvelix.agenda.notification.plugin.AgendaNotificationPlugin;
import org.welvelix.agenda.notification.plugin.EventCapacityReachedNotificationPlugin;
import org.welvelix.agenda.notification.plugin.EventParticipationConfirmedNotificationPlugin;
import org.welvelix.agenda.notification.plugin.EventReplyNotificationPlugin;
import org.welvelix.agenda.notification.provider.MailTemplateProvider;
import org.welvelix.agenda.notification.provider.MobilePushTemplateProvider;
import org.welvelix.agenda.notification.provider.WebTemplateProvider;
import org.welvelix.agenda.notification.pwa.EventCapacityReachedNotificationPwaPlugin;
import org.welvelix.agenda.notification.pwa.EventParticipationConfirmedNotificationPwaPlugin;
import org.welvelix.agenda.notification.pwa.EventReplyNotificationPwaPlugin;
import org.welvelix.agenda.rest.AgendaConferenceEventRest;
import org.welvelix.agenda.rest.AgendaEventAttendeeRest;
import org.welvelix.agenda.rest.AgendaEventRest;
import org.welvelix.agenda.rest.AgendaEventSplitRest;
import org.welvelix.agenda.service.AgendaAvailabilityServiceImpl;
import org.welvelix.agenda.service.AgendaCalendarService;
import org.welvelix.agenda.service.AgendaCalendarServiceImpl;
import org.welvelix.agenda.service.AgendaCalendarSubscriptionService;
import org.welvelix.agenda.service.AgendaCalendarSubscriptionServiceImpl;
import org.welvelix.agenda.service.AgendaConferenceEventService;
import org.welvelix.agenda.service.AgendaConferenceEventServiceImpl;
import org.welvelix.agenda.service.AgendaEventAttendeeService;
import org.welvelix.agenda.service.AgendaEventAttendeeServiceImpl;
import org.welvelix.agenda.service.AgendaEventConferenceService;
import org.welvelix.agenda.service.AgendaEventConferenceServiceImpl;
import org.welvelix.agenda.service.AgendaEventDatePollService;
import org.welvelix.agenda.service.AgendaEventDatePollServiceImpl;
import org.welvelix.agenda.service.AgendaEventReminderService;
import org.welvelix.agenda.service.AgendaEventReminderServiceImpl;
import org.welvelix.agenda.service.AgendaEventService;
import org.welvelix.agenda.service.AgendaEventServiceImpl;
import org.welvelix.agenda.service.AgendaRemoteEventService;
import org.welvelix.agenda.service.AgendaRemoteEventServiceImpl;
import org.welvelix.agenda.service.AgendaScheduleConflictServiceImpl;
import org.welvelix.agenda.service.AgendaUserSettingsServiceImpl;
import org.welvelix.agenda.service.AgendaWebSocketService;
import org.welvelix.agenda.storage.AgendaCalendarStorage;
import org.welvelix.agenda.storage.AgendaEventAttendeeStorage;
import org.welvelix.agenda.storage.AgendaEventConferenceStorage;
import org.welvelix.agenda.storage.AgendaEventDatePollStorage;
import org.welvelix.agenda.storage.AgendaEventReminderStorage;
import org.welvelix.agenda.storage.AgendaEventStorage;
import org.welvelix.agenda.storage.AgendaRemoteEventStorage;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.api.notification.channel.ChannelManager;
import org.welvelix.commons.api.notification.channel.template.TemplateProvider;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.api.notification.service.setting.PluginContainer;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.PortalContainer;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.portal.config.UserPortalConfigService;
import org.welvelix.services.cache.CacheService;
import org.welvelix.services.listener.Listener;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.resources.ResourceBundleService;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.web.security.codec.CodecInitializer;
import org.welvelix.ws.frameworks.cometd.ContinuationService;

/**
 * The components of the agenda add-on, as the platform registers them: its DAOs, storages and
 * services, and its notification plugins, template providers and installed app push plugins, on
 * top of the platform services the context is given. Each component is also put into
 * the current platform container, where the add-on's code looks it up.
 */
@Configuration
@ComponentScan("org.welvelix.agenda.mcp")
public class AgendaConfiguration {

  /**
   * Puts each component into the current platform container once it is created.
   */
  @Bean
  public static BeanPostProcessor platformContainerRegistration() {
    // The method is static, so Spring can create this post-processor before it creates the
    // configuration instance, without pulling the other beans in early. Only beans created after
    // it is registered pass through it.
    return new BeanPostProcessor() {
      @Override
      public Object postProcessAfterInitialization(Object bean, String beanName) {
        // Each bean is registered only under its runtime class, for example
        // AgendaEventServiceImpl, never under the interface types this class injects it by. This
        // happens after the bean's own init callbacks have run.
        ExoContainerContext.getCurrentContainer().registerComponentInstance(bean.getClass(), bean);
        // Returning the same instance keeps Spring using the original object, with no wrapper in
        // between.
        return bean;
      }
    };
  }

  @Bean
  public EventDAO eventDAO() {
    // A plain constructor call, managed by Spring as a singleton. This one DAO is shared by six
    // storages: event, attendee, conference, reminder, date poll and remote event.
    return new EventDAO();
  }

  @Bean
  public EventRecurrenceDAO eventRecurrenceDAO() {
    return new EventRecurrenceDAO();
  }

  @Bean
  public CalendarDAO calendarDAO() {
    return new CalendarDAO();
  }

  @Bean
  public EventAttendeeDAO eventAttendeeDAO() {
    return new EventAttendeeDAO();
  }

  @Bean
  public EventConferenceDAO eventConferenceDAO() {
    return new EventConferenceDAO();
  }

  @Bean
  public EventReminderDAO eventReminderDAO() {
    return new EventReminderDAO();
  }

  @Bean
  public EventDateOptionDAO eventDateOptionDAO() {
    return new EventDateOptionDAO();
  }

  @Bean
  public RemoteProviderDAO remoteProviderDAO() {
    return new RemoteProviderDAO();
  }

  @Bean
  public RemoteEventDAO remoteEventDAO() {
    return new RemoteEventDAO();
  }

  @Bean
  public EventDateVoteDAO eventDateVoteDAO() {
    // This vote DAO is used only by the date poll storage.
    return new EventDateVoteDAO();
  }

  @Bean
  public AgendaEventStorage agendaEventStorage(EventDAO eventDAO,
                                               EventRecurrenceDAO recurrenceDAO,
                                               CalendarDAO calendarDAO,
                                               EventAttendeeDAO attendeeDAO,
                                               EventConferenceDAO conferenceDAO,
                                               EventReminderDAO reminderDAO,
                                               EventDateOptionDAO dateOptionDAO,
                                               CacheService cacheService) {
    // The event storage takes seven of the ten DAOs plus the platform CacheService, in the order
    // of its constructor; swapping two DAOs of different types would not compile, but the order
    // must still follow the constructor.
    return new AgendaEventStorage(eventDAO,
                                  recurrenceDAO,
                                  calendarDAO,
                                  attendeeDAO,
                                  conferenceDAO,
                                  reminderDAO,
                                  dateOptionDAO,
                                  cacheService);
  }

  @Bean
  public AgendaEventAttendeeStorage agendaEventAttendeeStorage(EventAttendeeDAO attendeeDAO, EventDAO eventDAO) {
    // The attendee storage reads events through the shared EventDAO as well as its own DAO.
    return new AgendaEventAttendeeStorage(attendeeDAO, eventDAO);
  }

  @Bean
  public AgendaEventConferenceStorage agendaEventConferenceStorage(EventDAO eventDAO,
                                                                   EventConferenceDAO conferenceDAO,
                                                                   EntityManagerService entityManagerService) {
    // This is the only storage that also needs the platform EntityManagerService.
    return new AgendaEventConferenceStorage(eventDAO, conferenceDAO, entityManagerService);
  }

  @Bean
  public AgendaEventReminderStorage agendaEventReminderStorage(EventDAO eventDAO, EventReminderDAO reminderDAO) {
    return new AgendaEventReminderStorage(eventDAO, reminderDAO);
  }

  @Bean
  public AgendaEventDatePollStorage agendaEventDatePollStorage(EventDAO eventDAO,
                                                               EventDateOptionDAO dateOptionDAO,
                                                               EventDateVoteDAO dateVoteDAO) {
    // The date poll storage combines the option and vote DAOs with the event DAO.
    return new AgendaEventDatePollStorage(eventDAO, dateOptionDAO, dateVoteDAO);
  }

  @Bean
  public AgendaCalendarStorage agendaCalendarStorage(CalendarDAO calendarDAO) {
    return new AgendaCalendarStorage(calendarDAO);
  }

  @Bean
  public AgendaRemoteEventStorage agendaRemoteEventStorage(RemoteProviderDAO remoteProviderDAO,
                                                           RemoteEventDAO remoteEventDAO,
                                                           EventDAO eventDAO) {
    // The remote provider and remote event DAOs are wired nowhere else.
    return new AgendaRemoteEventStorage(remoteProviderDAO, remoteEventDAO, eventDAO);
  }

  @Bean
  public AgendaCalendarServiceImpl agendaCalendarService(AgendaCalendarStorage calendarStorage,
                                                         IdentityManager identityManager,
                                                         SpaceService spaceService,
                                                         ListenerService listenerService) {
    // The declared type is the implementation class, while other beans ask for
    // AgendaCalendarService. Spring matches those parameters only if this class is assignable to
    // that interface.
    return new AgendaCalendarServiceImpl(calendarStorage, identityManager, spaceService, listenerService);
  }

  @Bean
  public AgendaCalendarSubscriptionServiceImpl agendaCalendarSubscriptionService(AgendaCalendarStorage calendarStorage,
                                                                                 IdentityManager identityManager) {
    // The subscription service shares the calendar storage with the calendar service instead of
    // going through it.
    return new AgendaCalendarSubscriptionServiceImpl(calendarStorage, identityManager);
  }

  /**
   * The two subscription listeners register themselves once created.
   */
  @Bean
  public AgendaCalendarSubscriptionCleanupListener agendaCalendarSubscriptionCleanupListener(ListenerService listenerService,
                                                                                             AgendaCalendarSubscriptionService subscriptionService) {
    // The ListenerService is handed to the constructor here, unlike the listeners further down,
    // which go through addListener.
    return new AgendaCalendarSubscriptionCleanupListener(listenerService, subscriptionService);
  }

  @Bean
  public AgendaSpaceSubscriptionColorListener agendaSpaceSubscriptionColorListener(ListenerService listenerService,
                                                                                   AgendaCalendarSubscriptionService subscriptionService) {
    return new AgendaSpaceSubscriptionColorListener(listenerService, subscriptionService);
  }

  @Bean
  public AgendaEventAttendeeServiceImpl agendaEventAttendeeService(AgendaEventAttendeeStorage attendeeStorage,
                                                                   AgendaEventStorage eventStorage,
                                                                   AgendaCalendarService calendarService,
                                                                   ListenerService listenerService,
                                                                   IdentityManager identityManager,
                                                                   SpaceService spaceService,
                                                                   CodecInitializer codecInitializer) {
    // The attendee service gets both the event storage and the calendar service, and it is the
    // only bean here that needs the CodecInitializer.
    return new AgendaEventAttendeeServiceImpl(attendeeStorage,
                                              eventStorage,
                                              calendarService,
                                              listenerService,
                                              identityManager,
                                              spaceService,
                                              codecInitializer);
  }

  @Bean
  public AgendaEventAttendeeRest agendaEventAttendeeRest(AgendaEventAttendeeService attendeeService,
                                                         IdentityManager identityManager) {
    // The REST resource reaches attendees only through the service, never through a storage.
    return new AgendaEventAttendeeRest(attendeeService, identityManager);
  }

  @Bean
  public AgendaEventConferenceServiceImpl agendaEventConferenceService(AgendaEventConferenceStorage conferenceStorage) {
    return new AgendaEventConferenceServiceImpl(conferenceStorage);
  }

  @Bean
  public AgendaEventReminderServiceImpl agendaEventReminderService(AgendaEventReminderStorage reminderStorage) {
    return new AgendaEventReminderServiceImpl(reminderStorage);
  }

  @Bean
  public AgendaEventDatePollServiceImpl agendaEventDatePollService(AgendaEventDatePollStorage datePollStorage,
                                                                   AgendaEventStorage eventStorage,
                                                                   AgendaEventAttendeeStorage attendeeStorage) {
    // The date poll service reads the event and attendee storages directly rather than their
    // services.
    return new AgendaEventDatePollServiceImpl(datePollStorage, eventStorage, attendeeStorage);
  }

  @Bean
  public AgendaRemoteEventServiceImpl agendaRemoteEventService(AgendaRemoteEventStorage remoteEventStorage) {
    return new AgendaRemoteEventServiceImpl(remoteEventStorage);
  }

  @Bean
  public AgendaUserSettingsServiceImpl agendaUserSettingsService() {
    // This service has no dependencies at all.
    return new AgendaUserSettingsServiceImpl();
  }

  @Bean
  public AgendaEventServiceImpl agendaEventService(AgendaEventStorage eventStorage,
                                                   AgendaEventAttendeeStorage attendeeStorage,
                                                   AgendaEventAttendeeService attendeeService,
                                                   AgendaCalendarService calendarService,
                                                   AgendaEventConferenceService conferenceService,
                                                   AgendaEventReminderService reminderService,
                                                   AgendaEventDatePollService datePollService,
                                                   ListenerService listenerService) {
    // The event service takes both the attendee storage and the attendee service, plus the
    // conference, reminder and date poll services, so those beans are created before it.
    return new AgendaEventServiceImpl(eventStorage,
                                      attendeeStorage,
                                      attendeeService,
                                      calendarService,
                                      conferenceService,
                                      reminderService,
                                      datePollService,
                                      listenerService);
  }

  /**
   * The REST resource of the agenda page. The site configuration service is the platform's, when
   * the platform gives one.
   */
  @Bean
  public AgendaEventRest agendaEventRest(IdentityManager identityManager,
                                         ObjectProvider<UserPortalConfigService> userPortalConfigService,
                                         AgendaCalendarService calendarService,
                                         AgendaEventService eventService,
                                         AgendaEventConferenceService conferenceService,
                                         AgendaRemoteEventService remoteEventService,
                                         AgendaEventDatePollService datePollService,
                                         AgendaEventReminderService reminderService,
                                         AgendaEventAttendeeService attendeeService) {
    // getIfAvailable returns null instead of failing startup when no UserPortalConfigService bean
    // exists. PortalContainer.getInstance() is read once, when this bean is created.
    return new AgendaEventRest(identityManager,
                               userPortalConfigService.getIfAvailable(),
                               calendarService,
                               eventService,
                               conferenceService,
                               remoteEventService,
                               datePollService,
                               reminderService,
                               attendeeService,
                               PortalContainer.getInstance());
  }

  /**
   * The Spring MVC controller splitting a series.
   */
  @Bean
  public AgendaEventSplitRest agendaEventSplitRest(IdentityManager identityManager,
                                                   AgendaEventService eventService,
                                                   AgendaEventAttendeeService attendeeService) {
    // The split controller needs only identities, the event service and the attendee service.
    return new AgendaEventSplitRest(identityManager, eventService, attendeeService);
  }

  @Bean
  public AgendaWebSocketService agendaWebSocketService(ContinuationService continuationService) {
    // The ContinuationService comes from the platform; this bean only wraps it.
    return new AgendaWebSocketService(continuationService);
  }

  @Bean
  public AgendaSavedEventListener agendaSavedEventListener(ListenerService listenerService) {
    // One analytics listener instance receives both the created and the updated notifications of
    // the event service.
    return addListener(listenerService,
                       new AgendaSavedEventListener(),
                       AgendaEventServiceImpl.EVENT_CREATED,
                       AgendaEventServiceImpl.EVENT_UPDATED);
  }

  @Bean
  public AgendaWebSocketEventReplyListener agendaWebSocketEventReplyListener(ListenerService listenerService,
                                                                             AgendaEventService eventService,
                                                                             IdentityManager identityManager,
                                                                             AgendaWebSocketService webSocketService) {
    // The container is captured when this bean is built. This single instance listens to both
    // RESPONSE_SENT and ATTENDEE_PROMOTED.
    return addListener(listenerService,
                       new AgendaWebSocketEventReplyListener(ExoContainerContext.getCurrentContainer(),
                                                             eventService,
                                                             identityManager,
                                                             webSocketService),
                       AgendaEventAttendeeServiceImpl.RESPONSE_SENT,
                       AgendaEventAttendeeServiceImpl.ATTENDEE_PROMOTED);
  }

  @Bean
  public AgendaEventReplyListener agendaEventReplyListener(ListenerService listenerService) {
    // RESPONSE_SENT ends up with two listeners: this one and the web socket listener above.
    return addListener(listenerService,
                       new AgendaEventReplyListener(ExoContainerContext.getCurrentContainer()),
                       AgendaEventAttendeeServiceImpl.RESPONSE_SENT);
  }

  @Bean
  public AgendaEventPromotedListener agendaEventPromotedListener(ListenerService listenerService) {
    // Promotion also reaches the web socket listener, which is registered on the same name.
    return addListener(listenerService,
                       new AgendaEventPromotedListener(ExoContainerContext.getCurrentContainer()),
                       AgendaEventAttendeeServiceImpl.ATTENDEE_PROMOTED);
  }

  @Bean
  public AgendaEventCapacityReachedListener agendaEventCapacityReachedListener(ListenerService listenerService) {
    // Only this listener is registered for CAPACITY_REACHED.
    return addListener(listenerService,
                       new AgendaEventCapacityReachedListener(ExoContainerContext.getCurrentContainer()),
                       AgendaEventAttendeeServiceImpl.CAPACITY_REACHED);
  }

  /**
   * Registers the listener on the events of those names.
   */
  private static <L extends Listener<?, ?>> L addListener(ListenerService listenerService, L listener, String... eventNames) {
    // The same instance is added under every name given. With no names, the listener is returned
    // without being registered.
    for (String eventName : eventNames) {
      listenerService.addListener(eventName, listener);
    }
    // Returning the listener lets each bean method register and expose it in a single expression.
    return listener;
  }

  @Bean
  public AgendaConferenceEventServiceImpl agendaConferenceEventService(AgendaEventConferenceStorage conferenceStorage,
                                                                       AgendaEventService eventService) {
    // The conference event service depends on the full event service, so it is built only after
    // that bean.
    return new AgendaConferenceEventServiceImpl(conferenceStorage, eventService);
  }

  @Bean
  public AgendaConferenceEventRest agendaConferenceEventRest(AgendaConferenceEventService conferenceEventService,
                                                             IdentityManager identityManager) {
    return new AgendaConferenceEventRest(conferenceEventService, identityManager);
  }

  @Bean
  public AgendaNotificationPlugin eventAddedNotificationPlugin(PluginContainer pluginContainer,
                                                               IdentityManager identityManager,
                                                               AgendaCalendarService calendarService,
                                                               SpaceService spaceService) {
    // The plugin key from NotificationUtils reaches the plugin only through its init params, which
    // pluginParams builds.
    return addPlugin(pluginContainer,
                     new AgendaNotificationPlugin(pluginParams(NotificationUtils.EVENT_ADDED_KEY), identityManager, calendarService, spaceService));
  }

  @Bean
  public EventReplyNotificationPlugin eventReplyNotificationPlugin(PluginContainer pluginContainer,
                                                                   IdentityManager identityManager,
                                                                   AgendaEventService eventService) {
    // The reply plugin reads events through the event service, not the storage.
    return addPlugin(pluginContainer,
                     new EventReplyNotificationPlugin(pluginParams(NotificationUtils.EVENT_REPLY_KEY), identityManager, eventService));
  }

  @Bean
  public EventCapacityReachedNotificationPlugin eventCapacityReachedNotificationPlugin(PluginContainer pluginContainer,
                                                                                       IdentityManager identityManager,
                                                                                       SpaceService spaceService,
                                                                                       AgendaEventService eventService,
                                                                                       AgendaCalendarService calendarService) {
    // The arguments follow the constructor order of the plugin: identities, spaces, events,
    // calendars.
    return addPlugin(pluginContainer,
                     new EventCapacityReachedNotificationPlugin(pluginParams(NotificationUtils.CAPACITY_REACHED_KEY),
                                                                identityManager,
                                                                spaceService,
                                                                eventService,
                                                                calendarService));
  }

  @Bean
  public EventParticipationConfirmedNotificationPlugin eventParticipationConfirmedNotificationPlugin(PluginContainer pluginContainer,
                                                                                                     IdentityManager identityManager,
                                                                                                     AgendaEventService eventService,
                                                                                                     AgendaCalendarService calendarService) {
    // The participation plugin gets the same services as the capacity plugin, except SpaceService.
    return addPlugin(pluginContainer,
                     new EventParticipationConfirmedNotificationPlugin(pluginParams(NotificationUtils.PARTICIPATION_CONFIRMED_KEY),
                                                                       identityManager,
                                                                       eventService,
                                                                       calendarService));
  }

  @Bean
  public MailTemplateProvider mailTemplateProvider(ChannelManager channelManager) {
    // Each template provider is told its channel by the plain id string passed into channelParams.
    return addTemplateProvider(channelManager,
                               new MailTemplateProvider(ExoContainerContext.getCurrentContainer(), channelParams("MAIL_CHANNEL")));
  }

  @Bean
  public MobilePushTemplateProvider mobilePushTemplateProvider(ChannelManager channelManager) {
    // Same setup as the mail provider, with the push channel id.
    return addTemplateProvider(channelManager,
                               new MobilePushTemplateProvider(ExoContainerContext.getCurrentContainer(), channelParams("PUSH_CHANNEL")));
  }

  @Bean
  public WebTemplateProvider webTemplateProvider(ChannelManager channelManager) {
    // Same setup again, with the web channel id.
    return addTemplateProvider(channelManager,
                               new WebTemplateProvider(ExoContainerContext.getCurrentContainer(), channelParams("WEB_CHANNEL")));
  }

  @Bean
  public EventCapacityReachedNotificationPwaPlugin eventCapacityReachedNotificationPwaPlugin(PwaNotificationService pwaNotificationService,
                                                                                             ResourceBundleService resourceBundleService) {
    // The three installed-app push plugins need only the ResourceBundleService, and each is
    // registered as soon as it is created.
    return addPwaPlugin(pwaNotificationService, new EventCapacityReachedNotificationPwaPlugin(resourceBundleService));
  }

  @Bean
  public EventParticipationConfirmedNotificationPwaPlugin eventParticipationConfirmedNotificationPwaPlugin(PwaNotificationService pwaNotificationService,
                                                                                                           ResourceBundleService resourceBundleService) {
    return addPwaPlugin(pwaNotificationService, new EventParticipationConfirmedNotificationPwaPlugin(resourceBundleService));
  }

  @Bean
  public EventReplyNotificationPwaPlugin eventReplyNotificationPwaPlugin(PwaNotificationService pwaNotificationService,
                                                                         ResourceBundleService resourceBundleService) {
    return addPwaPlugin(pwaNotificationService, new EventReplyNotificationPwaPlugin(resourceBundleService));
  }

  @Bean
  public AgendaAvailabilityServiceImpl agendaAvailabilityService(AgendaEventService eventService,
                                                                 AgendaEventAttendeeService attendeeService,
                                                                 IdentityManager identityManager) {
    // The availability service combines events, attendees and identities; the conflict service
    // below builds on it.
    return new AgendaAvailabilityServiceImpl(eventService, attendeeService, identityManager);
  }

  @Bean
  public AgendaScheduleConflictServiceImpl agendaScheduleConflictService(AgendaAvailabilityServiceImpl availabilityService) {
    // This parameter asks for the implementation class itself, so the declared return type of
    // agendaAvailabilityService is what lets Spring find it.
    return new AgendaScheduleConflictServiceImpl(availabilityService);
  }

  private static <T extends AgendaBaseNotificationPlugin> T addPlugin(PluginContainer pluginContainer, T plugin) {
    // Registration happens inside bean creation, so the plugin is known to the container as soon
    // as Spring has built it.
    pluginContainer.addPlugin(plugin);
    return plugin;
  }

  private static <T extends TemplateProvider> T addTemplateProvider(ChannelManager channelManager, T provider) {
    // Unlike the other helpers, this calls registerTemplateProvider on the ChannelManager.
    channelManager.registerTemplateProvider(provider);
    return provider;
  }

  private static <T extends PwaNotificationPlugin> T addPwaPlugin(PwaNotificationService pwaNotificationService, T plugin) {
    // Adds the plugin to the platform PwaNotificationService and hands back the same instance.
    pwaNotificationService.addPlugin(plugin);
    return plugin;
  }

  private static InitParams pluginParams(PluginKey key) {
    // The plugin key's id becomes the value of the parameter named PLUGIN_KEY_PARAM.
    return initParams(AgendaBaseNotificationPlugin.PLUGIN_KEY_PARAM, key.getId());
  }

  private static InitParams channelParams(String channelId) {
    // The channel id is stored under TemplateProvider.CHANNEL_ID_KEY.
    return initParams(TemplateProvider.CHANNEL_ID_KEY, channelId);
  }

  private static InitParams initParams(String name, String value) {
    // Each call builds a fresh InitParams holding exactly one ValueParam, so no two plugins or
    // providers share a params object.
    ValueParam param = new ValueParam();
    param.setName(name);
    param.setValue(value);
    InitParams initParams = new InitParams();
    initParams.addParam(param);
    return initParams;
  }
}
