package org.welvelix.agenda.mcp.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.welvelix.agenda.constant.EventAttendeeResponse;

/**
 * An attendee of an event, with the answer valid at the date read.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgendaEventAttendeeModel {

  private AgendaUserModel       user;

  private EventAttendeeResponse response;
}
