package org.welvelix.agenda.rest.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The REST payload of a split of a series: the continuation as edited, the attendees added and
 * removed, and the first date of the continuation, an RFC 3339 date-time.
 */
@Data
@NoArgsConstructor
public class EventSplitEntity {

  private EventEntity               event;

  private List<EventAttendeeEntity> addedAttendees;

  private List<EventAttendeeEntity> removedAttendees;

  private String                    splitFrom;

  private boolean                   sendInvitation;
}
