package org.welvelix.agenda.mcp.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.constant.EventStatus;

/**
 * An event, a series or one date of a series, as its reader sees it. A date that the series computes
 * has no id of its own: it is named by the series' id and its occurrence id. The answers and seats
 * are those valid at the date read, or at the next date for a series read as a whole. The seat
 * counts are null for an event with no limit.
 */
@Data
@NoArgsConstructor
public class AgendaEventModel {

  private long                           id;

  private long                           parentEventId;

  private String                         occurrenceId;

  private String                         summary;

  private String                         description;

  private String                         location;

  private String                         start;

  private String                         end;

  private boolean                        allDay;

  private EventStatus                    status;

  /** The rule of a series, such as FREQ=WEEKLY;INTERVAL=1;COUNT=3. */
  private String                         recurrence;

  private Long                           spaceId;

  private AgendaUserModel                creator;

  private EventAttendeeResponse          userAnswer;

  private List<AgendaEventAttendeeModel> attendees;

  private String                         conferenceUrl;

  private boolean                        datePoll;

  private Integer                        capacity;

  private Integer                        acceptedCount;

  private Integer                        waitingCount;

  private Integer                        waitingListPosition;

  private String                         url;
}
