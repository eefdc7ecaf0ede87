/*
 * Holds a calendar: its id, its owner, its display fields and its creation time, with flags for a
 * system calendar and a subscription.
 */
package org.welvelix.agenda.model;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A calendar, owned by a user or by a space through its identity.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Calendar {

  private long          id;

  private long          ownerId;

  private boolean       system;

  private String        title;

  private String        description;

  private String        color;

  private ZonedDateTime created;

  private boolean       subscription;

  public Calendar(long id, long ownerId, boolean system, String title, String description, String color, ZonedDateTime created) {
    // This form leaves subscription false, for a calendar that is not a subscription.
    this(id, ownerId, system, title, description, color, created, false);
  }
}
