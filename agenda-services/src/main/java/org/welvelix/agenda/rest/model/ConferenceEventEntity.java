package org.welvelix.agenda.rest.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The event a conference belongs to: its dates in UTC (RFC 3339), the date of its series when it is one, and the
 * agenda page that opens it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConferenceEventEntity {

  private long   id;

  private long   parentId;

  private String title;

  private String start;

  private String end;

  private String occurrenceId;

  private String url;
}
