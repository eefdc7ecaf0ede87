package org.welvelix.agenda.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A remote calendar provider the events can be copied to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RemoteProvider {

  private long    id;

  private String  name;

  private String  apiKey;

  private boolean enabled;
}
