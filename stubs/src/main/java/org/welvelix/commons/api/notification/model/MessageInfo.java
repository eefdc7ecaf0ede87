// Stand-in for the platform's message made of a notification for one channel: its recipient, subject and body.
package org.welvelix.commons.api.notification.model;

import lombok.Getter;

@Getter
public class MessageInfo {

  private String to;

  private String subject;

  private String body;

  public MessageInfo to(String to) {
    this.to = to;
    return this;
  }

  public MessageInfo subject(String subject) {
    this.subject = subject;
    return this;
  }

  public MessageInfo body(String body) {
    this.body = body;
    return this;
  }
}
