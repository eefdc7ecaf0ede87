package org.welvelix.agenda.mcp.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A date a date poll proposes, with the participants who voted for it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgendaDateOptionModel {

  private long                  id;

  private String                start;

  private String                end;

  private boolean               allDay;

  private boolean               selected;

  private List<AgendaUserModel> voters;
}
