/*
 * Checks how an event description with inline black text ends up in the mail template parameters,
 * depending on the recipient's display mode. In dark mode the `style` attribute is removed; in
 * light mode the description is left unchanged. Both the normal builder and the reply builder are
 * checked. Each check builds a real created-event notification through `AgendaNotificationPlugin`
 * and sets `testuser2` as recipient. It then swaps the `BrandingService` returned by
 * `CommonsUtils.getService` for a Mockito mock, only while the template parameters are being
 * built.
 */
package org.welvelix.agenda.notification.builder;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import org.welvelix.agenda.constant.AgendaEventModificationType;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.notification.plugin.AgendaNotificationPlugin;
import org.welvelix.agenda.notification.provider.MailTemplateProvider;
import org.welvelix.agenda.service.BaseAgendaEventTest;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.notification.impl.NotificationContextImpl;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.portal.branding.BrandingService;
import org.junit.Test;
import org.mockito.MockedStatic;

/**
 * The services, container and test identities used below are inherited from `BaseAgendaEventTest`.
 */
public class EventDescriptionContentColorsTest extends BaseAgendaEventTest {

  /**
   * Key under which the event title is appended to the notification context.
   */
  private static final ArgumentLiteral<String> EVENT_TITLE = new ArgumentLiteral<>(String.class, "eventTitle");

  /**
   * Black text in an inline style; in dark mode the whole `style` attribute is expected to
   * disappear, giving `<p>agenda items</p>`.
   */
  private static final String DESCRIPTION = "<p style=\"color:#000000\">agenda items</p>";

  @Test
  public void testTheBlackTextOfTheDescriptionIsLeftToTheRecipientsDarkMode() throws Exception {
    assertEquals("<p>agenda items</p>", descriptionFor("dark"));
  }

  @Test
  public void testTheDescriptionIsUntouchedForALightRecipient() throws Exception {
    assertEquals(DESCRIPTION, descriptionFor("light"));
  }

  @Test
  public void testTheBlackTextOfTheDescriptionInTheReplyMailFollowsTheRecipientsMode() throws Exception {
    assertEquals("<p>agenda items</p>", replyDescriptionFor("dark"));
    assertEquals(DESCRIPTION, replyDescriptionFor("light"));
  }

  private String replyDescriptionFor(String mode) throws Exception {
    NotificationInfo notification = createdEventNotification();
    // The recipient whose display mode the mocked branding service reports.
    notification.setTo("testuser2");

    BrandingService brandingService = mock(BrandingService.class);
    // Only `testuser2` is stubbed; other user ids get Mockito's default null.
    when(brandingService.getDisplayMode("testuser2")).thenReturn(mode);
    // The palette is stubbed only for the flag value matching the mode, and is returned as a
    // mutable `HashMap` rather than the immutable result of `Map.of`.
    when(brandingService.getMailPalette("dark".equals(mode))).thenReturn(new HashMap<>(Map.of("surface", "#1E2328")));

    // `CALLS_REAL_METHODS` keeps every other `CommonsUtils` method real. The static mock only
    // lives inside this try block, so the parameters must be built before it closes.
    try (MockedStatic<CommonsUtils> commonsUtils = mockStatic(CommonsUtils.class, CALLS_REAL_METHODS)) {
      commonsUtils.when(() -> CommonsUtils.getService(BrandingService.class)).thenReturn(brandingService);

      TemplateContext templateContext =
                                      NotificationUtils.buildTemplateReplyParameters(new MailTemplateProvider(container, mailChannel()),
                                                                                     notification,
                                                                                     ZoneOffset.UTC,
                                                                                     true);
      // The description after the builder's colour handling for the recipient's mode.
      return (String) templateContext.get("eventDescription");
    }
  }

  private String descriptionFor(String mode) throws Exception {
    NotificationInfo notification = createdEventNotification();
    notification.setTo("testuser2");

    BrandingService brandingService = mock(BrandingService.class);
    when(brandingService.getDisplayMode("testuser2")).thenReturn(mode);
    when(brandingService.getMailPalette("dark".equals(mode))).thenReturn(new HashMap<>(Map.of("surface", "#1E2328")));

    try (MockedStatic<CommonsUtils> commonsUtils = mockStatic(CommonsUtils.class, CALLS_REAL_METHODS)) {
      commonsUtils.when(() -> CommonsUtils.getService(BrandingService.class)).thenReturn(brandingService);

      // Unlike the reply builder, this builder receives the recipient id directly, along with the
      // space and attendee services.
      TemplateContext templateContext = NotificationUtils.buildTemplateParameters("testuser2",
                                                                                  spaceService,
                                                                                  agendaEventAttendeeService,
                                                                                  new MailTemplateProvider(container,
                                                                                                           mailChannel()),
                                                                                  notification,
                                                                                  ZoneOffset.UTC);
      return (String) templateContext.get("eventDescription");
    }
  }

  private NotificationInfo createdEventNotification() throws Exception {
    // Nanoseconds are dropped; start and end are the same instant.
    ZonedDateTime startDate = ZonedDateTime.now().withNano(0);
    Event event = newEventInstance(startDate, startDate, false);
    // The description is set on the instance that is cloned and created below, so the stored event
    // carries the coloured markup.
    event.setDescription(DESCRIPTION);

    // `testuser1` is the creator; `testuser2` and the space identity are passed along with it.
    event = createEvent(event.clone(),
                        Long.parseLong(testuser1Identity.getId()),
                        testuser1Identity,
                        testuser2Identity,
                        spaceIdentity);

    // The plugin key tells `AgendaNotificationPlugin` which notification it produces, here the
    // event-added one.
    InitParams initParams = new InitParams();
    ValueParam pluginKey = new ValueParam();
    pluginKey.setName("agenda.notification.plugin.key");
    pluginKey.setValue("EventAddedNotificationPlugin");
    initParams.addParam(pluginKey);

    AgendaNotificationPlugin plugin = new AgendaNotificationPlugin(initParams, identityManager, agendaCalendarService, spaceService);

    // The attendees are read back from the service after creation, so the context holds the stored
    // attendee list. The modification type `ADDED` matches the plugin key.
    NotificationContext ctx = NotificationContextImpl.cloneInstance()
                                                     .append(NotificationUtils.EVENT_AGENDA, event)
                                                     .append(NotificationUtils.EVENT_ATTENDEE,
                                                             agendaEventAttendeeService.getEventAttendees(event.getId())
                                                                                       .getEventAttendees())
                                                     .append(EVENT_TITLE, event.getSummary())
                                                     .append(NotificationUtils.EVENT_MODIFICATION_TYPE,
                                                             AgendaEventModificationType.ADDED.name());

    // The returned notification has no recipient yet; both callers set it to `testuser2`.
    return plugin.makeNotification(ctx);
  }

  /**
   * Parameters for `MailTemplateProvider`, selecting the mail channel by its `channel-id`.
   */
  private InitParams mailChannel() {
    InitParams initParams = new InitParams();
    ValueParam channelId = new ValueParam();
    channelId.setName("channel-id");
    channelId.setValue("MAIL_CHANNEL");
    initParams.addParam(channelId);
    return initParams;
  }

}
