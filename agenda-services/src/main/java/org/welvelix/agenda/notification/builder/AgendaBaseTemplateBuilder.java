package org.welvelix.agenda.notification.builder;

import java.time.ZoneId;

import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.channel.template.AbstractTemplateBuilder;
import org.welvelix.commons.api.notification.channel.template.TemplateProvider;
import org.welvelix.commons.api.notification.model.MessageInfo;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.notification.template.TemplateUtils;
import org.welvelix.container.ExoContainer;

/**
 * Makes a channel's message of an agenda notification from its template. A guest reads mails
 * only; a push message's subject is the link it opens, another's the kind of notification and the
 * event's title.
 */
public abstract class AgendaBaseTemplateBuilder extends AbstractTemplateBuilder {

  private static final String      MAIL_CHANNEL = "MAIL_CHANNEL";

  private static final String      PUSH_CHANNEL = "PUSH_CHANNEL";

  protected final ExoContainer     container;

  protected final TemplateProvider templateProvider;

  protected AgendaBaseTemplateBuilder(ExoContainer container, TemplateProvider templateProvider) {
    this.container = container;
    this.templateProvider = templateProvider;
  }

  @Override
  public MessageInfo makeMessage(NotificationContext ctx) {
    NotificationInfo notification = ctx.getNotificationInfo();
    boolean mail = MAIL_CHANNEL.equals(templateProvider.getChannelId());
    if (!mail && NotificationUtils.isGuestAddress(notification.getTo())) {
      return null;
    }
    TemplateContext templateContext = buildTemplateContext(notification, NotificationUtils.getUserZone(notification.getTo()), mail);
    String subject = PUSH_CHANNEL.equals(templateProvider.getChannelId()) ? (String) templateContext.get("eventURL")
                                                                          : templateContext.appRes("Notification.subject."
                                                                              + notification.getKey().getId()) + ":"
                                                                              + templateContext.get("eventTitle");
    return new MessageInfo().to(notification.getTo()).subject(subject).body(TemplateUtils.processGroovy(templateContext));
  }

  /**
   * @param zone the recipient's zone, in which the dates are written
   * @param mail whether the message is a mail
   */
  protected abstract TemplateContext buildTemplateContext(NotificationInfo notification, ZoneId zone, boolean mail);
}
