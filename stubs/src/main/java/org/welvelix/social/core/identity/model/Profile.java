// Stand-in for the platform's social profile: the display name and e-mail of an identity.
package org.welvelix.social.core.identity.model;

public class Profile {

  private String fullName;

  private String email;

  public String getFullName() {
    return fullName;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }
}
