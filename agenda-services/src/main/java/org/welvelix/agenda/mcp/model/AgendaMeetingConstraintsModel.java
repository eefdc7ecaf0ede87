/*
 * Holds optional limits on suggested meeting slots. Every field is a wrapper type, so each one may
 * be null.
 */
package org.welvelix.agenda.mcp.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The limits on the slots suggest_meeting_time gives.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgendaMeetingConstraintsModel {

  private Boolean workingHoursOnly;

  private Boolean excludeWeekend;

  private Integer maxSuggestions;
}
