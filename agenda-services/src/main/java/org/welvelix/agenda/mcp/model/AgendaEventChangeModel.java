package org.welvelix.agenda.mcp.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An event as written, with the attendees whose other events overlap it. When the write was refused for an overlap, the event is null.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgendaEventChangeModel {

  private AgendaEventModel                  event;

  private List<AgendaUserAvailabilityModel> conflicts;
}
