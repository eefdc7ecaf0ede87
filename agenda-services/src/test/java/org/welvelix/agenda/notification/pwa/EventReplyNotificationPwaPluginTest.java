/*
 * Checks the titles of reply pushes sent to the organizer across answer types and creator flags.
 * The bundle stub returns each key followed by " | {0}", so the title assertion shows both the key
 * chosen for the answer and the participant name filled into the placeholder. Each CSV row feeds
 * one run of process with the same participant, title and link. The expected key depends only on
 * the answer, because rows differing only in isCreator expect the same sentence.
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
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class EventReplyNotificationPwaPluginTest {

  @Mock
  private ResourceBundleService resourceBundleService;

  @Mock
  private LocaleConfig          localeConfig;

  private EventReplyNotificationPwaPlugin plugin;

  @BeforeEach
  void setUp() {
    when(localeConfig.getLocale()).thenReturn(Locale.ENGLISH);
    // Appending a {0} placeholder lets the test see substitution: for ACCEPTED the expected title
    // is "pwa.notification.EventReplyNotificationPwaPlugin.title.reply.accepted | Bob Smith".
    when(resourceBundleService.getSharedString(anyString(),
                                               any(Locale.class)))
                                                                  .thenAnswer(invocation -> invocation.getArgument(0) + " | {0}");
    plugin = new EventReplyNotificationPwaPlugin(resourceBundleService);
  }

  // each answer the organizer can receive has its own sentence
  @ParameterizedTest
  @CsvSource({
      "ACCEPTED, true, accepted",
      "ACCEPTED, false, accepted",
      "DECLINED, true, declined",
      "TENTATIVE, false, mayBe",
      "WAITING, true, waiting",
      "WAITING, false, waiting"
  })
  void testEachAnswerIsToldWithItsOwnSentence(String response, String isCreator, String sentence) { // NOSONAR
    // isCreator is passed as the text "true" or "false", the same way the CSV supplies it, and the
    // TENTATIVE row expects the key suffix mayBe rather than the answer name.
    NotificationInfo notification =
                                  NotificationInfo.instance()
                                                  .with("eventResponse", response)
                                                  .with("isCreator", isCreator)
                                                  .with("participantName", "Bob Smith")
                                                  .with("eventTitle", "Team lunch")
                                                  .with("Url", CommonsUtils.getCurrentDomain() + "/portal/dw/agenda?eventId=12");

    PwaNotificationMessage message = plugin.process(notification, localeConfig);

    assertEquals("pwa.notification.EventReplyNotificationPwaPlugin.title.reply." + sentence + " | Bob Smith",
                 message.getTitle());
    // Whatever the answer, the body is just the event title.
    assertEquals("Team lunch", message.getBody());
    // The domain prefix added to the input link is expected to be removed, leaving the path with
    // its eventId query.
    assertEquals("/portal/dw/agenda?eventId=12", message.getUrl());
  }

}
