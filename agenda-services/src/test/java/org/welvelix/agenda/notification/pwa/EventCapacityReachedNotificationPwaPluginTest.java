/*
 * Checks the push message built when an event's capacity is reached. The resource bundle is
 * stubbed to hand back each key unchanged, so the test can assert which title key the plugin looks
 * up. It also asserts that the event title becomes the body and that the absolute link is cut back
 * to a path. setUp has to build the plugin around the stubbed bundle service before the test calls
 * process.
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
class EventCapacityReachedNotificationPwaPluginTest {

  @Mock
  private ResourceBundleService      resourceBundleService;

  @Mock
  private LocaleConfig               localeConfig;

  private EventCapacityReachedNotificationPwaPlugin plugin;

  @BeforeEach
  void setUp() {
    // MockitoExtension applies strict stubbing, so this locale stub and the bundle stub below must
    // both be used during process, or the test fails with an unnecessary-stubbing error.
    when(localeConfig.getLocale()).thenReturn(Locale.ENGLISH);
    // Echoing argument 0 makes the looked-up text equal to its key, so a wrong key shows up
    // directly in the title assertion.
    when(resourceBundleService.getSharedString(anyString(),
                                               any(Locale.class))).thenAnswer(invocation -> invocation.getArgument(0));
    plugin = new EventCapacityReachedNotificationPwaPlugin(resourceBundleService);
  }

  @Test
  void testThePushNamesTheEventAndOpensTheDateThatFilledUp() { // NOSONAR
    NotificationInfo notification =
                                  NotificationInfo.instance()
                                                  .with("eventTitle", "Weekly sync")
                                                  .with("Url",
                                                        CommonsUtils.getCurrentDomain()
                                                            + "/portal/dw/agenda?parentId=12&occurrenceId=2030-01-14T09:00:00Z");

    PwaNotificationMessage message = plugin.process(notification, localeConfig);

    assertEquals("EventCapacityReachedNotificationPlugin", plugin.getId());
    assertEquals("pwa.notification.EventCapacityReachedNotificationPwaPlugin.title", message.getTitle());
    assertEquals("Weekly sync", message.getBody());
    // The input URL starts with CommonsUtils.getCurrentDomain(), and the expected value is the
    // same text without that prefix, so process must turn the absolute link into a relative path.
    assertEquals("/portal/dw/agenda?parentId=12&occurrenceId=2030-01-14T09:00:00Z", message.getUrl());
  }

}
