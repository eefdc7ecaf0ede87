// Stand-in for the platform's social identity: a user, a space or a guest, named by its provider and remote id.
package org.welvelix.social.core.identity.model;

public class Identity {

  public static final String SPACE_PROVIDER = "space";

  private String  id;

  private String  providerId;

  private String  remoteId;

  private boolean deleted;

  private boolean enable = true;

  private Profile profile = new Profile(this);

  public Identity() {
  }

  public Identity(String id) {
    this.id = id;
  }

  public Identity(String providerId, String remoteId) {
    this.providerId = providerId;
    this.remoteId = remoteId;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getProviderId() {
    return providerId;
  }

  public void setProviderId(String providerId) {
    this.providerId = providerId;
  }

  public String getRemoteId() {
    return remoteId;
  }

  public void setRemoteId(String remoteId) {
    this.remoteId = remoteId;
  }

  public boolean isSpace() {
    return SPACE_PROVIDER.equals(providerId);
  }

  public boolean isEnable() {
    return enable;
  }

  public void setEnable(boolean enable) {
    this.enable = enable;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  /**
   * @return whether the identity is an external user, invited from outside the platform; the
   *         stand-in directory holds none
   */
  public boolean isExternal() {
    return false;
  }

  public Profile getProfile() {
    return profile;
  }

  public void setProfile(Profile profile) {
    this.profile = profile;
  }
}
