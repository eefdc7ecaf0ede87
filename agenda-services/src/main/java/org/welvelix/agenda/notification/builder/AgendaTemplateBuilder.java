/*
 * Fills the template context of the message inviting an attendee to an event or telling them it
 * changed. MailTemplateProvider registers it under the event-added key. The work is done by
 * NotificationUtils.buildTemplateParameters, which gets the receiver, the reader's zone and the
 * services it needs. The mail flag is not passed on, so every channel gets the same parameters.
 */
package org.welvelix.agenda.notification.builder;

import java.time.ZoneId;

import org.welvelix.agenda.service.AgendaEventAttendeeService;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.api.notification.channel.template.TemplateProvider;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.container.ExoContainer;
import org.welvelix.social.core.space.spi.SpaceService;

/**
 * Makes the message inviting an attendee to an event, or telling them it changed.
 */
public class AgendaTemplateBuilder extends AgendaBaseTemplateBuilder {

  public AgendaTemplateBuilder(ExoContainer container, TemplateProvider templateProvider) {
    super(container, templateProvider);
  }

  /**
   * SpaceService and AgendaEventAttendeeService are fetched from the container on each build, so
   * the builder itself holds only the container and the provider.
   */
  @Override
  protected TemplateContext buildTemplateContext(NotificationInfo notification, ZoneId zone, boolean mail) {
    return NotificationUtils.buildTemplateParameters(notification.getTo(),
                                                     container.getComponentInstanceOfType(SpaceService.class),
                                                     container.getComponentInstanceOfType(AgendaEventAttendeeService.class),
                                                     templateProvider,
                                                     notification,
                                                     zone);
  }
}
