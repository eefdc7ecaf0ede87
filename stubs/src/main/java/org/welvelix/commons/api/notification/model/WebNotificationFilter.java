// Stand-in for the platform's filter of the web notifications: whose notifications are read.
package org.welvelix.commons.api.notification.model;

import lombok.Data;

@Data
public class WebNotificationFilter {

  private final String userId;
}
