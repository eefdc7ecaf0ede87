// Stand-in for the platform's identity manager: identities kept in memory, numbered in creation order, found by id or by provider and remote id.
package org.welvelix.social.core.manager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;

public class IdentityManager {

  private final Map<String, Identity> identities = new ConcurrentHashMap<>();

  private final Set<String>           providers  = ConcurrentHashMap.newKeySet();

  private final AtomicLong            lastId     = new AtomicLong();

  /**
   * Makes identities of a provider creatable by getOrCreateIdentity.
   */
  public void registerIdentityProvider(String providerId) {
    providers.add(providerId);
  }

  public Identity getIdentity(String id) {
    return id == null ? null : identities.get(id);
  }

  public Identity getIdentity(long id) {
    return getIdentity(String.valueOf(id));
  }

  /**
   * @return the identity of that user of the organization, created when missing
   */
  public Identity getOrCreateUserIdentity(String userName) {
    return getOrCreateIdentity("organization", userName);
  }

  public Profile getProfile(Identity identity) {
    return identity.getProfile();
  }

  /**
   * Keeps the profile as the one of its identity.
   */
  public void updateProfile(Profile profile) {
    Identity identity = getIdentity(profile.getIdentity().getId());
    if (identity != null) {
      identity.setProfile(profile);
    }
  }

  /**
   * Keeps the identity's changes, such as its deletion.
   */
  public void updateIdentity(Identity identity) {
    identities.put(identity.getId(), identity);
  }

  /**
   * @return the identity of that provider and remote id, created when the provider is registered,
   *         else null
   */
  public synchronized Identity getOrCreateIdentity(String providerId, String remoteId) {
    Identity identity = identities.values()
                                  .stream()
                                  .filter(candidate -> providerId.equals(candidate.getProviderId())
                                      && remoteId.equals(candidate.getRemoteId()))
                                  .findFirst()
                                  .orElse(null);
    if (identity == null && providers.contains(providerId)) {
      identity = new Identity(providerId, remoteId);
      identity.setId(String.valueOf(lastId.incrementAndGet()));
      identity.getProfile().setFullName(remoteId);
      identities.put(identity.getId(), identity);
    }
    return identity;
  }
}
