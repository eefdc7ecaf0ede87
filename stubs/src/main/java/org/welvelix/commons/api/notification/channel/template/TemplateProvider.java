// Stand-in for the platform's template provider: a channel's template builders and template paths, by kind of notification.
package org.welvelix.commons.api.notification.channel.template;

import java.util.HashMap;
import java.util.Map;

import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.container.xml.InitParams;

public abstract class TemplateProvider {

  /** The value parameter that names the channel: WEB_CHANNEL, MAIL_CHANNEL or PUSH_CHANNEL. */
  public static final String                            CHANNEL_ID_KEY   = "channel-id";

  /** Filled by the subclass. */
  protected final Map<PluginKey, AbstractTemplateBuilder> templateBuilders = new HashMap<>();

  /** Filled by the subclass: the class path resource (or else file) of each kind's template. */
  protected final Map<PluginKey, String>                  templatePaths    = new HashMap<>();

  private final String                                    channelId;

  protected TemplateProvider(InitParams initParams) {
    this.channelId = initParams.getValueParam(CHANNEL_ID_KEY).getValue();
  }

  public String getChannelId() {
    return channelId;
  }

  public Map<PluginKey, AbstractTemplateBuilder> getTemplateBuilder() {
    return templateBuilders;
  }

  /**
   * @return the path of that kind's template on this channel, or null
   */
  public String getTemplatePath(PluginKey key) {
    return templatePaths.get(key);
  }
}
