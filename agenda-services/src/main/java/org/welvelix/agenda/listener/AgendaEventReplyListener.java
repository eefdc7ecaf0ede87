package org.welvelix.agenda.listener;

import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.notification.impl.NotificationContextImpl;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;

/**
 * Tells the creator of an event the answer an attendee sent. The source is the attendee row as it
 * was, the data the row as answered.
 */
public class AgendaEventReplyListener extends Listener<EventAttendee, EventAttendee> {

  private final ExoContainer container;

  public AgendaEventReplyListener(ExoContainer container) {
    this.container = container;
  }

  @Override
  public void onEvent(Event<EventAttendee, EventAttendee> event) {
    ExoContainerContext.setCurrentContainer(container);
    NotificationContext ctx = NotificationContextImpl.cloneInstance().append(NotificationUtils.EVENT_REPLY, event.getData());
    ctx.getNotificationExecutor().with(ctx.makeCommand(NotificationUtils.EVENT_REPLY_KEY)).execute(ctx);
  }
}
