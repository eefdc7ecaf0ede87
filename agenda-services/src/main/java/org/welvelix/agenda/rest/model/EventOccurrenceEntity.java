package org.welvelix.agenda.rest.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The REST payload of the date of a series an event stands for; id is an RFC 3339 date-time.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EventOccurrenceEntity {

  private String  id;

  private boolean exceptional;

  private boolean datesModified;
}
