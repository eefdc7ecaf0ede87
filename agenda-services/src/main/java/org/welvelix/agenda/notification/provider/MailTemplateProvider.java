/*
 * Registers, for the mail channel, a template and a builder for each of four agenda notification
 * keys: event added or changed, reply, capacity reached and participation confirmed. Each builder
 * gets the container and this provider. Template paths are given relative to the agenda's
 * notification template folder.
 */
package org.welvelix.agenda.notification.provider;

import org.welvelix.agenda.notification.builder.AgendaTemplateBuilder;
import org.welvelix.agenda.notification.builder.CapacityReachedTemplateBuilder;
import org.welvelix.agenda.notification.builder.ParticipationConfirmedTemplateBuilder;
import org.welvelix.agenda.notification.builder.ReplyTemplateBuilder;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.xml.InitParams;

/**
 * The mails of the agenda's notifications.
 */
public class MailTemplateProvider extends AgendaTemplateProvider {

  public MailTemplateProvider(ExoContainer container, InitParams initParams) {
    super(initParams);
    // Among the shown template providers, only mail has builders for the event-added and reply
    // keys. The push and web cards cover just capacity and confirmation.
    addTemplateBuilder(NotificationUtils.EVENT_ADDED_KEY, "mail/EventMailPlugin.gtmpl", new AgendaTemplateBuilder(container, this));
    addTemplateBuilder(NotificationUtils.EVENT_REPLY_KEY, "mail/EventReplyMailPlugin.gtmpl", new ReplyTemplateBuilder(container, this));
    addTemplateBuilder(NotificationUtils.CAPACITY_REACHED_KEY,
                       "mail/EventCapacityReachedMailPlugin.gtmpl",
                       new CapacityReachedTemplateBuilder(container, this));
    addTemplateBuilder(NotificationUtils.PARTICIPATION_CONFIRMED_KEY,
                       "mail/EventParticipationConfirmedMailPlugin.gtmpl",
                       new ParticipationConfirmedTemplateBuilder(container, this));
  }
}
