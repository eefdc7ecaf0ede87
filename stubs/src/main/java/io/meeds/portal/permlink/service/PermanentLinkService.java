// Stand-in for the platform's permanent links: the lasting address of an object under the portal.
package io.meeds.portal.permlink.service;

public class PermanentLinkService {

  public static final String PERMANENT_LINK_PATH = "/portal/permlink/";

  /**
   * @return the address that keeps leading to the object, such as /portal/permlink/event/12
   */
  public String getLink(String objectType, String objectId) {
    return PERMANENT_LINK_PATH + objectType + "/" + objectId;
  }
}
