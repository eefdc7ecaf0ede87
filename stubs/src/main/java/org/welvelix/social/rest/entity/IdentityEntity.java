// Stand-in for the platform's REST payload of a social identity.
package org.welvelix.social.rest.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IdentityEntity {

  private String id;

  private String providerId;

  private String remoteId;

  private ProfileEntity profile;
}
