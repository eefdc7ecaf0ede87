// Stand-in for the platform's access rules on sites: own and group sites, portal sites edited by administrators only.
package org.welvelix.portal.config;

import org.welvelix.services.security.Identity;

public class UserACL {

  public static final String PORTAL_TYPE          = "portal";

  public static final String GROUP_TYPE           = "group";

  public static final String USER_TYPE            = "user";

  public static final String ADMINISTRATORS_GROUP = "/platform/administrators";

  /**
   * @param ownerType {@link #PORTAL_TYPE}, {@link #GROUP_TYPE} or {@link #USER_TYPE}
   * @param ownerId the site name, the group id or the user name
   */
  public boolean hasAccessPermission(String ownerType, String ownerId, Identity identity) {
    return identity != null && (PORTAL_TYPE.equals(ownerType) || owns(ownerType, ownerId, identity));
  }

  /**
   * @param ownerType {@link #PORTAL_TYPE}, {@link #GROUP_TYPE} or {@link #USER_TYPE}
   * @param ownerId the site name, the group id or the user name
   */
  public boolean hasEditPermission(String ownerType, String ownerId, Identity identity) {
    return identity != null
        && (PORTAL_TYPE.equals(ownerType) ? identity.isMemberOf(ADMINISTRATORS_GROUP) : owns(ownerType, ownerId, identity));
  }

  private static boolean owns(String ownerType, String ownerId, Identity identity) {
    return USER_TYPE.equals(ownerType) ? identity.getUserId().equals(ownerId)
                                       : GROUP_TYPE.equals(ownerType) && identity.isMemberOf(ownerId);
  }
}
