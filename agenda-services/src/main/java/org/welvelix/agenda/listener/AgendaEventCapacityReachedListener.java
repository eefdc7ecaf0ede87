package org.welvelix.agenda.listener;

import java.time.ZonedDateTime;

import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.notification.impl.NotificationContextImpl;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.listener.Asynchronous;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;

/**
 * Tells the creator and the space managers that an event filled up. The source is the event id, the
 * data the date that filled up, or null for an event that is not a series.
 */
@Asynchronous
public class AgendaEventCapacityReachedListener extends Listener<Long, ZonedDateTime> {

  private final ExoContainer container;

  public AgendaEventCapacityReachedListener(ExoContainer container) {
    this.container = container;
  }

  @Override
  public void onEvent(Event<Long, ZonedDateTime> event) {
    ExoContainerContext.setCurrentContainer(container);
    NotificationContext ctx = NotificationContextImpl.cloneInstance()
                                                     .append(NotificationUtils.CAPACITY_REACHED_EVENT_ID, event.getSource());
    if (event.getData() != null) {
      ctx.append(NotificationUtils.EVENT_OCCURRENCE_ID, event.getData());
    }
    ctx.getNotificationExecutor().with(ctx.makeCommand(NotificationUtils.CAPACITY_REACHED_KEY)).execute(ctx);
  }
}
