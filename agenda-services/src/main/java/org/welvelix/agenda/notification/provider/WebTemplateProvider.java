package org.welvelix.agenda.notification.provider;

import org.welvelix.container.ExoContainer;
import org.welvelix.container.xml.InitParams;

/**
 * The web notifications of the agenda, shown as the same cards as the push messages.
 */
public class WebTemplateProvider extends AgendaTemplateProvider {

  public WebTemplateProvider(ExoContainer container, InitParams initParams) {
    super(initParams);
    MobilePushTemplateProvider.addPushTemplateBuilders(this, container);
  }
}
