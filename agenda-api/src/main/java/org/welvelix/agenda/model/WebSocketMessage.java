package org.welvelix.agenda.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A change pushed to the browsers: the name of the agenda event that announced it, and the ids it
 * is about.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WebSocketMessage {

  private String              wsEventName;

  private Map<String, Object> params;
}
