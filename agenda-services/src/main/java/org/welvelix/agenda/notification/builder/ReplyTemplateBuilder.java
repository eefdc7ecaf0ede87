/*
 * Fills the template context of the message telling an event's creator how an attendee answered.
 * In the shown providers it is registered only for mail, under the reply key.
 */
package org.welvelix.agenda.notification.builder;

import java.time.ZoneId;

import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.api.notification.channel.template.TemplateProvider;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.container.ExoContainer;

/**
 * Makes the message telling the creator of an event an attendee's answer.
 */
public class ReplyTemplateBuilder extends AgendaBaseTemplateBuilder {

  public ReplyTemplateBuilder(ExoContainer container, TemplateProvider templateProvider) {
    super(container, templateProvider);
  }

  /**
   * Unlike the other agenda builders, this one forwards the mail flag to
   * NotificationUtils.buildTemplateReplyParameters.
   */
  @Override
  protected TemplateContext buildTemplateContext(NotificationInfo notification, ZoneId zone, boolean mail) {
    return NotificationUtils.buildTemplateReplyParameters(templateProvider, notification, zone, mail);
  }
}
