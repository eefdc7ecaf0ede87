// Stand-in for the platform's notification plugin key: the id that names a kind of notification.
package org.welvelix.commons.api.notification.model;

import lombok.Data;

@Data
public class PluginKey {

  private final String id;

  public static PluginKey key(String id) {
    return new PluginKey(id);
  }
}
