package org.welvelix.agenda.mcp.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A period, its dates written with the offset of the dates the tool returns.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgendaTimeSlotModel {

  private String start;

  private String end;
}
