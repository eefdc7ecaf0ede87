// Stand-in for the platform's channel manager: the template providers of the channels notifications are sent on.
package org.welvelix.commons.api.notification.channel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.welvelix.commons.api.notification.channel.template.TemplateProvider;

public class ChannelManager {

  private final List<TemplateProvider> templateProviders = new CopyOnWriteArrayList<>();

  public void registerTemplateProvider(TemplateProvider templateProvider) {
    templateProviders.add(templateProvider);
  }

  public List<TemplateProvider> getTemplateProviders() {
    return templateProviders;
  }
}
