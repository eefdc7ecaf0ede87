package org.welvelix.agenda.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The users who are busy over a period, each with the periods that overlap it, and those periods
 * merged.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AvailabilityConflicts {

  private List<UserAvailability> busyUsers;

  private List<TimeBlock>        busyTimes;
}
