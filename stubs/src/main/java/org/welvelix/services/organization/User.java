// Stand-in for the platform's directory user: a plain bean kept by the in-memory UserHandler.
package org.welvelix.services.organization;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class User {

  private String  userName;

  private String  firstName;

  private String  lastName;

  private String  email;

  private boolean enabled;
}
