// Stand-in for the platform's REST payload of a social profile: the display name of an identity.
package org.welvelix.social.rest.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProfileEntity {

  private String fullname;
}
