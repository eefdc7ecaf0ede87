package org.welvelix.agenda.notification.provider;

import org.welvelix.commons.api.notification.channel.template.AbstractTemplateBuilder;
import org.welvelix.commons.api.notification.channel.template.TemplateProvider;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.container.xml.InitParams;

/**
 * A channel's builders and templates of the agenda's notifications.
 */
public abstract class AgendaTemplateProvider extends TemplateProvider {

  private static final String TEMPLATES_PATH = "conf/agenda/templates/notification/";

  protected AgendaTemplateProvider(InitParams initParams) {
    super(initParams);
  }

  /**
   * @param template the template's path under the agenda's notification templates
   */
  protected void addTemplateBuilder(PluginKey key, String template, AbstractTemplateBuilder builder) {
    templatePaths.put(key, TEMPLATES_PATH + template);
    templateBuilders.put(key, builder);
  }
}
