// Stand-in for the platform's identity manager interface: looks up social identities.
package org.welvelix.social.core.manager;

import org.welvelix.social.core.identity.model.Identity;

public interface IdentityManager {

  /**
   * @return the identity with that id, or null when there is none
   */
  Identity getIdentity(String id);

  /**
   * @return the identity of that provider and remote id, created when missing
   */
  Identity getOrCreateIdentity(String providerId, String remoteId);
}
