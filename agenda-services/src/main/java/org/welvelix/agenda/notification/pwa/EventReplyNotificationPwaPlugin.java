/*
 * Makes the push message for an attendee's answer, whose title depends on the answer and names the
 * attendee. It maps the stored answer to a key suffix, looks up the shared label made of the base
 * key plus that suffix, and fills the participant's name into it.
 */
package org.welvelix.agenda.notification.pwa;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.services.resources.ResourceBundleService;

/**
 * Tells the organizer how an attendee answered, naming the attendee.
 */
public class EventReplyNotificationPwaPlugin extends EventPwaNotificationPlugin {

  /**
   * Suffix of the title key for each answer; for example, DECLINED gives a key ending in
   * title.reply.declined. An answer outside these four gives null, which string concatenation
   * turns into the suffix "null".
   */
  private static final Map<EventAttendeeResponse, String> SENTENCES = Map.of(EventAttendeeResponse.ACCEPTED,
                                                                             "accepted",
                                                                             EventAttendeeResponse.DECLINED,
                                                                             "declined",
                                                                             EventAttendeeResponse.TENTATIVE,
                                                                             "mayBe",
                                                                             EventAttendeeResponse.WAITING,
                                                                             "waiting");

  public EventReplyNotificationPwaPlugin(ResourceBundleService resourceBundleService) {
    // Each answer has its own title, whose key ends with the answer's sentence.
    super(resourceBundleService,
          NotificationUtils.EVENT_REPLY_KEY.getId(),
          "pwa.notification.EventReplyNotificationPwaPlugin.title.reply.");
  }

  @Override
  protected String getTitle(NotificationInfo notification, Locale locale) {
    // This is the parameter that EventReplyNotificationPlugin writes from the answer's enum name.
    String response = notification.getValueOwnerParameter("eventResponse");
    String sentence = SENTENCES.get(EventAttendeeResponse.fromValue(response));
    String title = resourceBundleService.getSharedString(titleKey + sentence, locale);
    // The single argument, the participant's full name, fills placeholder {0} of the label.
    // MessageFormat formats it for the given locale and applies its own quoting rules to
    // apostrophes in the label.
    return new MessageFormat(title, locale).format(new Object[] { notification.getValueOwnerParameter("participantName") });
  }
}
