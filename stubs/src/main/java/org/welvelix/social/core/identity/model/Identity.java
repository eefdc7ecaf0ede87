// Stand-in for the platform's social identity: a user or space identity, by provider and remote id.
package org.welvelix.social.core.identity.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Identity {

  private String id;

  private String providerId;

  private String remoteId;
}
