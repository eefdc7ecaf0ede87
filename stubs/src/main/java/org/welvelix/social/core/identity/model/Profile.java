// Stand-in for the platform's social profile: the display name, e-mail and avatar of an identity.
package org.welvelix.social.core.identity.model;

public class Profile {

  private static final String FULL_NAME = "fullName";

  private Identity            identity;

  private String              fullName;

  private String              email;

  private String              avatarUrl;

  public Profile(Identity identity) {
    this.identity = identity;
  }

  public Identity getIdentity() {
    return identity;
  }

  public String getFullName() {
    return fullName;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  /**
   * Sets a property by its platform name; the full name is the only one kept here.
   */
  public void setProperty(String name, Object value) {
    if (!FULL_NAME.equals(name)) {
      throw new IllegalArgumentException("Unknown profile property " + name);
    }
    this.fullName = (String) value;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getAvatarUrl() {
    return avatarUrl;
  }

  public void setAvatarUrl(String avatarUrl) {
    this.avatarUrl = avatarUrl;
  }
}
