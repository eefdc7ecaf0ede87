/*
 * Registers the push templates and builders of the capacity-reached and participation-confirmed
 * notifications. WebTemplateProvider calls the same registration for its own cards.
 */
package org.welvelix.agenda.notification.provider;

import org.welvelix.agenda.notification.builder.CapacityReachedTemplateBuilder;
import org.welvelix.agenda.notification.builder.ParticipationConfirmedTemplateBuilder;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.xml.InitParams;

/**
 * The mobile push messages of the agenda's notifications.
 */
public class MobilePushTemplateProvider extends AgendaTemplateProvider {

  public MobilePushTemplateProvider(ExoContainer container, InitParams initParams) {
    super(initParams);
    addPushTemplateBuilders(this, container);
  }

  /**
   * Adds the builders of the short cards that push and web messages show.
   */
  static void addPushTemplateBuilders(AgendaTemplateProvider provider, ExoContainer container) {
    // This method is package-private so WebTemplateProvider can fill itself with the same cards.
    // Each call creates new builders bound to the provider it is given, so the push and web
    // builders are separate objects.
    provider.addTemplateBuilder(NotificationUtils.CAPACITY_REACHED_KEY,
                                "push/EventCapacityReachedPushPlugin.gtmpl",
                                new CapacityReachedTemplateBuilder(container, provider));
    provider.addTemplateBuilder(NotificationUtils.PARTICIPATION_CONFIRMED_KEY,
                                "push/EventParticipationConfirmedPushPlugin.gtmpl",
                                new ParticipationConfirmedTemplateBuilder(container, provider));
  }
}
