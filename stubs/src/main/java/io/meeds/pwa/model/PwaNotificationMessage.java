// Stand-in for the platform's push message of the installed web app: the title, body and link a notification shows as.
package io.meeds.pwa.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PwaNotificationMessage {

  private String title;

  private String body;

  /** A path on this server, without the domain. */
  private String url;
}
