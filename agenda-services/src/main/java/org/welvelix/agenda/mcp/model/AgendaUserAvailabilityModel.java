package org.welvelix.agenda.mcp.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether a user is free over a period, with the periods of it in which the user is busy.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgendaUserAvailabilityModel {

  private AgendaUserModel           user;

  private boolean                   available;

  private List<AgendaTimeSlotModel> busyTimes;
}
