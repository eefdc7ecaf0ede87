package org.welvelix.agenda.mcp.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The conference of an event: its type and the link to join it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgendaEventConferenceModel {

  private String type;

  private String url;
}
