/*
 * Fills the template context of the message confirming a promoted attendee's seat. It is
 * registered under the participation-confirmed key for mail, push and web.
 */
package org.welvelix.agenda.notification.builder;

import java.time.ZoneId;

import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.api.notification.channel.template.TemplateProvider;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.container.ExoContainer;

/**
 * Makes the message telling an attendee that a seat is theirs.
 */
public class ParticipationConfirmedTemplateBuilder extends AgendaBaseTemplateBuilder {

  public ParticipationConfirmedTemplateBuilder(ExoContainer container, TemplateProvider templateProvider) {
    super(container, templateProvider);
  }

  /**
   * The zone is passed along with the notification, whose startDate parameter holds either an
   * instant or, for an all-day event, a plain day. The mail flag is dropped.
   */
  @Override
  protected TemplateContext buildTemplateContext(NotificationInfo notification, ZoneId zone, boolean mail) {
    return NotificationUtils.buildTemplateParticipationConfirmedParameters(templateProvider, notification, zone);
  }
}
