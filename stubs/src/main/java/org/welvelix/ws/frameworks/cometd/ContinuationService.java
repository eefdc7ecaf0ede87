// Stand-in for the platform's web socket push service; no browser connects in this build, so it logs each message.
package org.welvelix.ws.frameworks.cometd;

import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

public class ContinuationService {

  private static final Log LOG = ExoLogger.getLogger(ContinuationService.class);

  /**
   * Pushes the message to the user's browsers listening on that channel.
   */
  public void sendMessage(String userId, String channel, Object message) {
    LOG.info("Web socket message to {} on {}: {}", userId, channel, message);
  }
}
