package org.welvelix.agenda.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A calendar, owned by a user or a space identity.
 */
@Data
@NoArgsConstructor
public class Calendar {

  private long    id;

  private long    ownerId;

  private String  color;

  private boolean subscription;
}
