package org.welvelix.agenda.mcp.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The events a listing or a search gives.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgendaEventListModel {

  private List<AgendaEventModel> events;
}
