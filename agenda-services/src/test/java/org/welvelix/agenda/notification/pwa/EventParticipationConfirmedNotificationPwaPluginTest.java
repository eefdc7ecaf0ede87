/*
 * Checks the push message built when a participation is confirmed. The bundle service is stubbed
 * to echo its key, so the title assertion names the exact key used. The event title is expected as
 * the body, and the link is expected with the current domain stripped so it still points at the
 * same occurrence. The plugin is rebuilt in setUp for each test around these stubs, and process
 * reads the locale from the stubbed LocaleConfig.
 */
package org.welvelix.agenda.notification.pwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.when;

import io.meeds.pwa.model.PwaNotificationMessage;

import java.util.Locale;

import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.services.resources.LocaleConfig;
import org.welvelix.services.resources.ResourceBundleService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class EventParticipationConfirmedNotificationPwaPluginTest {

  @Mock
  private ResourceBundleService resourceBundleService;

  @Mock
  private LocaleConfig          localeConfig;

  private EventParticipationConfirmedNotificationPwaPlugin plugin;

  @BeforeEach
  void setUp() {
    // Under the strict stubbing MockitoExtension applies by default, process must ask for this
    // locale, or the test fails because the stub went unused.
    when(localeConfig.getLocale()).thenReturn(Locale.ENGLISH);
    // The answer returns the key itself, so any translation lookup shows up in the message as the
    // key string.
    when(resourceBundleService.getSharedString(anyString(),
                                               any(Locale.class))).thenAnswer(invocation -> invocation.getArgument(0));
    plugin = new EventParticipationConfirmedNotificationPwaPlugin(resourceBundleService);
  }

  @Test
  void testThePushNamesTheEventAndOpensTheDatePromotedFirst() { // NOSONAR
    NotificationInfo notification =
                                  NotificationInfo.instance()
                                                  .with("eventTitle", "Weekly sync")
                                                  .with("Url",
                                                        CommonsUtils.getCurrentDomain()
                                                            + "/portal/dw/agenda?parentId=12&occurrenceId=2030-01-14T09:00:00Z");

    PwaNotificationMessage message = plugin.process(notification, localeConfig);

    // The expected id is the PWA class name without the Pwa part.
    assertEquals("EventParticipationConfirmedNotificationPlugin", plugin.getId());
    assertEquals("pwa.notification.EventParticipationConfirmedNotificationPwaPlugin.title", message.getTitle());
    // The event title stays the detail under the friendly title
    assertEquals("Weekly sync", message.getBody());
    // The input URL is getCurrentDomain() plus this path, so the plugin is expected to drop the
    // domain prefix while keeping the parentId and occurrenceId query values intact.
    assertEquals("/portal/dw/agenda?parentId=12&occurrenceId=2030-01-14T09:00:00Z", message.getUrl());
  }

}
