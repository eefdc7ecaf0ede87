package org.welvelix.agenda.rest.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.social.rest.entity.IdentityEntity;

/**
 * The REST payload of an attendee. The response date only goes out: it orders a waiting list and
 * is never taken from a client.
 */
@Data
@NoArgsConstructor
public class EventAttendeeEntity {

  private long                  id;

  private IdentityEntity        identity;

  private EventAttendeeResponse response;

  private String                responseDate;

  public EventAttendeeEntity(long id, IdentityEntity identity, EventAttendeeResponse response) {
    this.id = id;
    this.identity = identity;
    this.response = response;
  }
}
