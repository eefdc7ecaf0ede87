/*
 * Checks that a capacity-reached notification, built by the plugin from nothing but an event id,
 * gives a message on the web, push and mail channels and hands the event's data to the templates.
 * spaceEvent first stores a real event through the inherited helpers. capacityReached then runs
 * the plugin's makeNotification on a context that carries that event's id. Each test sets the
 * recipient on the result, and messageOf passes it, in a fresh context, to the builder that each
 * provider registers under CAPACITY_REACHED_KEY. The fixtures (container, identities,
 * spaceCalendar and the services) come from BaseAgendaEventTest.
 */
package org.welvelix.agenda.notification.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.time.ZonedDateTime;

import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.notification.plugin.EventCapacityReachedNotificationPlugin;
import org.welvelix.agenda.notification.provider.MailTemplateProvider;
import org.welvelix.agenda.notification.provider.MobilePushTemplateProvider;
import org.welvelix.agenda.notification.provider.WebTemplateProvider;
import org.welvelix.agenda.service.BaseAgendaEventTest;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.channel.template.TemplateProvider;
import org.welvelix.commons.api.notification.model.MessageInfo;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.notification.impl.NotificationContextImpl;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.junit.Test;

/**
 * Builds a capacity-reached notification from the {@link EventCapacityReachedNotificationPlugin}
 * and makes its message with the mail, push and web template providers.
 */
public class CapacityReachedTemplateBuilderTest extends BaseAgendaEventTest {

  /**
   * All three messages must exist. The web and mail subjects must end with a colon followed by the
   * event summary, and the push subject must equal the notification's "Url" owner parameter.
   */
  @Test
  public void testTheCreatorIsToldOnEveryChannel() throws Exception {
    Event event = spaceEvent();
    NotificationInfo notification = capacityReached(event.getId());
    // The recipient is testuser1, the identity whose id spaceEvent passes to createEvent. It is
    // set after makeNotification and before any message is made.
    notification.setTo(testuser1Identity.getRemoteId());

    // A space event: every channel carries the message to the creator.
    MessageInfo web = messageOf(new WebTemplateProvider(container, channel("WEB_CHANNEL")), notification);
    MessageInfo push = messageOf(new MobilePushTemplateProvider(container, channel("PUSH_CHANNEL")), notification);
    MessageInfo mail = messageOf(new MailTemplateProvider(container, channel("MAIL_CHANNEL")), notification);

    assertNotNull("web", web);
    assertNotNull("push", push);
    assertNotNull("mail", mail);
    // Only the suffix is checked, so whatever the subject holds before the colon can change
    // without breaking this test.
    assertTrue(web.getSubject(), web.getSubject().endsWith(":" + event.getSummary()));
    assertTrue(mail.getSubject(), mail.getSubject().endsWith(":" + event.getSummary()));

    // The push subject is the event URL.
    assertEquals(notification.getValueOwnerParameter("Url"), push.getSubject());
  }

  @Test
  public void testTheTemplatesAreGivenTheEventAndItsLinks() throws Exception {
    Event event = spaceEvent();
    NotificationInfo notification = capacityReached(event.getId());
    notification.setTo(testuser1Identity.getRemoteId());

    // The template parameters come from the notification's own parameters.
    TemplateContext templateContext =
                                    NotificationUtils.buildTemplateCapacityReachedParameters(new MailTemplateProvider(container,
                                                                                                                      channel("MAIL_CHANNEL")),
                                                                                             notification);
    // The id is compared as a String, so the test passes only if the template context holds it as
    // text and not as a Long.
    assertEquals(String.valueOf(event.getId()), templateContext.get("eventId"));
    assertEquals(event.getSummary(), templateContext.get("eventTitle"));
    // Each owner parameter is carried into the context under a new name: "Url" becomes eventURL
    // and "webUrl" becomes webEventURL.
    assertEquals(notification.getValueOwnerParameter("Url"), templateContext.get("eventURL"));
    assertEquals(notification.getValueOwnerParameter("webUrl"), templateContext.get("webEventURL"));
  }

  /**
   * Each call clones a new context, so no state passes from one channel to the next. The cast
   * fails with a ClassCastException if the builder under the key is not a
   * CapacityReachedTemplateBuilder.
   */
  private MessageInfo messageOf(TemplateProvider provider, NotificationInfo notification) {
    NotificationContext ctx = NotificationContextImpl.cloneInstance();
    ctx.setNotificationInfo(notification);
    return ((CapacityReachedTemplateBuilder) provider.getTemplateBuilder().get(NotificationUtils.CAPACITY_REACHED_KEY))
                                                                                                                        .makeMessage(ctx);
  }

  private Event spaceEvent() throws Exception {
    // The start is tomorrow at whole-second precision, and the event lasts one hour.
    ZonedDateTime start = ZonedDateTime.now().plusDays(1).withNano(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    // With no recurrence, the event has a single occurrence.
    event.setRecurrence(null);
    // Putting the event in the space calendar is what makes it the space event this test's
    // comments rely on.
    event.setCalendarId(spaceCalendar.getId());
    return createEvent(event, Long.parseLong(testuser1Identity.getId()), testuser2Identity);
  }

  /**
   * Registers the plugin key in InitParams, builds the plugin with the injected services, and runs
   * makeNotification on a context that holds only the event id. The non-null assertion makes a
   * failed build fail here and not later inside a channel.
   */
  private NotificationInfo capacityReached(long eventId) {
    NotificationContext ctx = NotificationContextImpl.cloneInstance()
                                                     .append(NotificationUtils.CAPACITY_REACHED_EVENT_ID, eventId);
    InitParams initParams = new InitParams();
    ValueParam value = new ValueParam();
    value.setName("agenda.notification.plugin.key");
    value.setValue("EventCapacityReachedNotificationPlugin");
    initParams.addParam(value);

    NotificationInfo notification =
                                  new EventCapacityReachedNotificationPlugin(initParams,
                                                                             identityManager,
                                                                             spaceService,
                                                                             agendaEventService,
                                                                             agendaCalendarService).makeNotification(ctx);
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
