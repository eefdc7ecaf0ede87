package org.welvelix.agenda.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether a user is free over a period, with the periods of it in which the user's events keep
 * them busy.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserAvailability {

  private long            userId;

  private boolean         available;

  private List<TimeBlock> busyTimes;
}
