/*
 * Lombok bean that carries a calendar's id, owning identity and color through the REST layer, with
 * generated accessors.
 */
package org.welvelix.agenda.rest.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.welvelix.social.rest.entity.IdentityEntity;

/**
 * The REST payload of a calendar.
 */
@Data
@NoArgsConstructor
public class CalendarEntity {

  private long           id;

  private IdentityEntity owner;

  private String         color;
}
