/*
 * Holds one conference link of an event, tied to it by eventId: its type, url, phone, access code
 * and description.
 */
package org.welvelix.agenda.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A conference link of an event.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EventConference {

  private long   id;

  private long   eventId;

  private String type;

  private String url;

  private String phone;

  private String accessCode;

  private String description;
}
