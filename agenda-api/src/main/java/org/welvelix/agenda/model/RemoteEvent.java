package org.welvelix.agenda.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The copy of an event in the remote calendar of a user.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RemoteEvent {

  private long   id;

  private long   eventId;

  private long   identityId;

  private String remoteId;

  private long   remoteProviderId;

  private String remoteProviderName;
}
