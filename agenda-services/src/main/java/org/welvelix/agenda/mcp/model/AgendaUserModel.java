package org.welvelix.agenda.mcp.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user, or a space, as the tools name it: by user name, or by the space's pretty name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgendaUserModel {

  private long    id;

  private String  username;

  private String  fullName;

  private boolean space;
}
