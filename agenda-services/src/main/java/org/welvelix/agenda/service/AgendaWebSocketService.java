package org.welvelix.agenda.service;

import java.util.Collection;

import org.welvelix.agenda.model.WebSocketMessage;
import org.welvelix.ws.frameworks.cometd.ContinuationService;

/**
 * Pushes agenda changes over web socket to the browsers of the users concerned.
 */
public class AgendaWebSocketService {

  public static final String COMETD_CHANNEL = "/welvelix/agenda";

  private final ContinuationService continuationService;

  public AgendaWebSocketService(ContinuationService continuationService) {
    this.continuationService = continuationService;
  }

  /**
   * Sends the message to each user, by username.
   */
  public void sendMessage(WebSocketMessage message, Collection<String> usernames) {
    for (String username : usernames) {
      continuationService.sendMessage(username, COMETD_CHANNEL, message);
    }
  }
}
