// Stand-in for the platform's site configuration service: one default site, named at construction.
package org.welvelix.portal.config;

import org.welvelix.portal.config.model.PortalConfig;

public class UserPortalConfigService {

  public static final String DEFAULT_SITE_NAME = "dw";

  private final String       defaultSiteName;

  public UserPortalConfigService() {
    this(DEFAULT_SITE_NAME);
  }

  public UserPortalConfigService(String defaultSiteName) {
    this.defaultSiteName = defaultSiteName;
  }

  /**
   * @param userName unused here: every user has the same default site
   * @return the site the user lands on
   */
  public PortalConfig getDefaultSite(String userName) {
    return new PortalConfig(defaultSiteName);
  }
}
