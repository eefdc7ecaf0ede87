/*
 * Tests the participation-confirmed notification in two ways. The first two tests store a real
 * event, make the notification with the plugin from an attendee promotion, and ask each provider's
 * builder for a message. A null message means that channel sends nothing. The other tests skip the
 * plugin: storedDate builds the notification's parameters by hand, and templateContextOf turns
 * them into mail template parameters for an explicit zone. Expected dates and times are formatted
 * with the recipient's language locale, as localeOf derives it, so the assertions do not depend on
 * that language's wording.
 */
package org.welvelix.agenda.notification.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeePromotion;
import org.welvelix.agenda.notification.plugin.EventParticipationConfirmedNotificationPlugin;
import org.welvelix.agenda.notification.provider.MailTemplateProvider;
import org.welvelix.agenda.notification.provider.MobilePushTemplateProvider;
import org.welvelix.agenda.notification.provider.WebTemplateProvider;
import org.welvelix.agenda.service.BaseAgendaEventTest;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.channel.template.TemplateProvider;
import org.welvelix.commons.api.notification.model.MessageInfo;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.plugin.NotificationPluginUtils;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.notification.impl.NotificationContextImpl;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.social.core.identity.model.Identity;
import org.junit.Test;

/**
 * Builds a participation-confirmed notification from the
 * {@link EventParticipationConfirmedNotificationPlugin} and makes its message with the
 * mail, push and web template providers.
 *
 * <p>A guest receives the mail only; a user receives every channel's message. The
 * template parameters given to the mail template are checked too: the promoted date
 * in the recipient's zone, and no link for a guest.
 */
public class ParticipationConfirmedTemplateBuilderTest extends BaseAgendaEventTest {

  /**
   * The guest identity is created under the "GUEST_USER" provider with the email as its remote id,
   * and the notification is sent to that email.
   */
  @Test
  public void testAGuestIsToldByMailOnly() throws Exception {
    // An external guest, known by an email only.
    String guestEmail = "promoted.guest.channels@example.com";
    Identity guest = identityManager.getOrCreateIdentity("GUEST_USER", guestEmail);

    Event event = singleEvent(guest);
    NotificationInfo notification = confirmation(event.getId(), guest);
    notification.setTo(guestEmail);

    // Web and push builders must return null for the guest, while the mail builder must return a
    // message.
    assertNull("web", messageOf(new WebTemplateProvider(container, channel("WEB_CHANNEL")), notification));
    assertNull("push", messageOf(new MobilePushTemplateProvider(container, channel("PUSH_CHANNEL")), notification));
    assertNotNull("mail", messageOf(new MailTemplateProvider(container, channel("MAIL_CHANNEL")), notification));
  }

  @Test
  public void testAUserIsToldOnEveryChannel() throws Exception {
    // testuser2 is both the attendee and the recipient, and every provider must return a message.
    Event event = singleEvent(testuser2Identity);
    NotificationInfo notification = confirmation(event.getId(), testuser2Identity);
    notification.setTo(testuser2Identity.getRemoteId());

    assertNotNull("web", messageOf(new WebTemplateProvider(container, channel("WEB_CHANNEL")), notification));
    assertNotNull("push", messageOf(new MobilePushTemplateProvider(container, channel("PUSH_CHANNEL")), notification));
    assertNotNull("mail", messageOf(new MailTemplateProvider(container, channel("MAIL_CHANNEL")), notification));
  }

  /**
   * Worked example: 2030-01-14T09:00Z in Pacific/Honolulu (UTC-10) is 2030-01-13T23:00.
   * promotedDay must be the FULL date of January 13, and promotedTime the SHORT time of 23:00,
   * both in the recipient's locale.
   */
  @Test
  public void testATimedDateIsGivenInTheRecipientsZone() {
    // Stored in UTC, the date is given in the recipient's zone: 09:00 UTC is 23:00
    // the day before in Honolulu.
    NotificationInfo notification = storedDate("2030-01-14T09:00:00Z", false);

    TemplateContext templateContext = templateContextOf(notification, ZoneId.of("Pacific/Honolulu"));
    assertEquals(dayFormat(notification).format(LocalDate.of(2030, 1, 13)), templateContext.get("promotedDay"));
    // The expected time is formatted with the same locale and style the test expects the code to
    // use, not written out as a fixed string.
    assertEquals(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                                  .withLocale(localeOf(notification))
                                  .format(ZonedDateTime.parse("2030-01-13T23:00:00-10:00")),
                 templateContext.get("promotedTime"));
  }

  /**
   * The stored value is a bare date. Even in Honolulu it must stay January 14, and promotedTime
   * must be an empty string, not null.
   */
  @Test
  public void testAnAllDayDateIsGivenAsItsDay() {
    // An all-day date keeps its day whatever the zone, and has no time.
    NotificationInfo notification = storedDate("2030-01-14", true);

    TemplateContext templateContext = templateContextOf(notification, ZoneId.of("Pacific/Honolulu"));
    assertEquals(dayFormat(notification).format(LocalDate.of(2030, 1, 14)), templateContext.get("promotedDay"));
    assertEquals("", templateContext.get("promotedTime"));
  }

  /**
   * storedDate already set isGuest to "false"; the assertions expect the later "true" to be the
   * value read. Although Url and webUrl are set, both links must come out empty, and the string
   * "true" must become Boolean.TRUE.
   */
  @Test
  public void testAGuestIsGivenNoLinkToTheEvent() {
    NotificationInfo notification = storedDate("2030-01-14", true);
    notification.with("isGuest", "true");

    TemplateContext templateContext = templateContextOf(notification, ZoneId.of("UTC"));
    assertEquals("", templateContext.get("eventURL"));
    assertEquals("", templateContext.get("webEventURL"));
    assertEquals(Boolean.TRUE, templateContext.get("isGuest"));
  }

  /**
   * Builds the notification without the plugin or a stored event, so eventId "1" need not exist.
   * Every value is a string, parsed by the code under test. The recipient is testuser2, whose
   * language decides the locale.
   */
  private NotificationInfo storedDate(String startDate, boolean allDay) {
    NotificationInfo notification =
                                  NotificationInfo.instance()
                                                  .key(NotificationUtils.PARTICIPATION_CONFIRMED_KEY)
                                                  .with("eventId", "1")
                                                  .with("eventTitle", "Weekly sync")
                                                  .with("Url", "http://host/url")
                                                  .with("webUrl", "/url")
                                                  .with("eventOccurrenceId", "2030-01-14T09:00:00Z")
                                                  .with("startDate", startDate)
                                                  .with("allDay", String.valueOf(allDay))
                                                  .with("otherDates", "2")
                                                  .with("openEnded", "false")
                                                  .with("isGuest", "false");
    notification.setTo(testuser2Identity.getRemoteId());
    return notification;
  }

  /**
   * Always goes through the mail provider, and the zone is given by the caller.
   */
  private TemplateContext templateContextOf(NotificationInfo notification, ZoneId zone) {
    return NotificationUtils.buildTemplateParticipationConfirmedParameters(new MailTemplateProvider(container,
                                                                                                     channel("MAIL_CHANNEL")),
                                                                           notification,
                                                                           zone);
  }

  /**
   * Falls back to English when the recipient has no language. Otherwise the language code becomes
   * a Locale, for example "fr" becomes French.
   */
  private static Locale localeOf(NotificationInfo notification) {
    String language = NotificationPluginUtils.getLanguage(notification.getTo());
    return StringUtils.isBlank(language) ? Locale.ENGLISH : LocaleUtils.toLocale(language);
  }

  /**
   * In English, for example, January 13, 2030 is formatted as "Sunday, January 13, 2030".
   */
  private static DateTimeFormatter dayFormat(NotificationInfo notification) {
    return DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(localeOf(notification));
  }

  /**
   * Each call uses a fresh cloned context. The cast requires the builder under
   * PARTICIPATION_CONFIRMED_KEY to be a ParticipationConfirmedTemplateBuilder.
   */
  private MessageInfo messageOf(TemplateProvider provider, NotificationInfo notification) {
    NotificationContext ctx = NotificationContextImpl.cloneInstance();
    ctx.setNotificationInfo(notification);
    return ((ParticipationConfirmedTemplateBuilder) provider.getTemplateBuilder()
                                                            .get(NotificationUtils.PARTICIPATION_CONFIRMED_KEY)).makeMessage(ctx);
  }

  /**
   * A single-occurrence event, starting tomorrow, with the given attendee.
   */
  private Event singleEvent(Identity attendee) throws Exception {
    // The start is tomorrow at whole-second precision, the event lasts one hour, and it has no
    // recurrence.
    ZonedDateTime start = ZonedDateTime.now().plusDays(1).withNano(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setRecurrence(null);
    // testuser1's id is passed as the user argument, and the given identity as the attendee.
    return createEvent(event, Long.parseLong(testuser1Identity.getId()), attendee);
  }

  /**
   * Wraps an ACCEPTED attendee for the event and identity in an EventAttendeePromotion. It appends
   * that promotion to a new context under EVENT_PROMOTION, then has the plugin, configured with
   * its key, make the notification.
   */
  private NotificationInfo confirmation(long eventId, Identity identity) {
    EventAttendee promoted = new EventAttendee(0,
                                               eventId,
                                               Long.parseLong(identity.getId()),
                                               EventAttendeeResponse.ACCEPTED);
    NotificationContext ctx = NotificationContextImpl.cloneInstance()
                                                     .append(NotificationUtils.EVENT_PROMOTION,
                                                             new EventAttendeePromotion(promoted, 0, false));
    InitParams initParams = new InitParams();
    ValueParam value = new ValueParam();
    value.setName("agenda.notification.plugin.key");
    value.setValue("EventParticipationConfirmedNotificationPlugin");
    initParams.addParam(value);

    NotificationInfo notification =
                                  new EventParticipationConfirmedNotificationPlugin(initParams,
                                                                                    identityManager,
                                                                                    agendaEventService,
                                                                                    agendaCalendarService).makeNotification(ctx);
    // A null notification fails here, before any channel is asked for a message.
    assertNotNull(notification);
    return notification;
  }

  /**
   * Builds the InitParams a template provider takes, with the given value as its channel-id.
   */
  private static InitParams channel(String channelId) {
    InitParams initParams = new InitParams();
    ValueParam value = new ValueParam();
    value.setName("channel-id");
    value.setValue(channelId);
    initParams.addParam(value);
    return initParams;
  }
}
