// Stand-in for the platform's site configuration: a site known by its name.
package org.welvelix.portal.config.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PortalConfig {

  private String name;
}
