package org.welvelix.agenda.rest.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.welvelix.agenda.constant.EventAvailability;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.social.rest.entity.IdentityEntity;

/**
 * The REST payload of an event. Dates are RFC 3339 strings; an offset-less one is read in
 * timeZoneId. capacity goes out as 0 when there is no limit and may come in as null.
 */
@Data
@NoArgsConstructor
public class EventEntity {

  private long                      id;

  private EventEntity               parent;

  private CalendarEntity            calendar;

  private IdentityEntity            creator;

  private IdentityEntity            modifier;

  private String                    created;

  private String                    updated;

  private String                    summary;

  private String                    description;

  private String                    timeZoneId;

  private String                    start;

  private String                    end;

  private boolean                   allDay;

  private EventAvailability         availability;

  private EventStatus               status;

  private EventOccurrenceEntity     occurrence;

  private EventRecurrenceEntity     recurrence;

  private List<EventAttendeeEntity> attendees;

  private Boolean                   open;

  private boolean                   allowAttendeeToUpdate;

  private boolean                   allowAttendeeToInvite;

  private Integer                   capacity;

  private boolean                   masked;

  private long                      acceptedCount;

  private long                      waitingCount;

  private Integer                   waitingListPosition;
}
