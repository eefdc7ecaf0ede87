/*
 * Reacts asynchronously when a waiting attendee is given a seat. It builds one notification
 * context holding the promoted attendee and the promotion, then runs two notification commands on
 * it.
 */
package org.welvelix.agenda.listener;

import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeePromotion;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.notification.impl.NotificationContextImpl;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.listener.Asynchronous;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;

/**
 * When a waiting attendee gets a seat, tells the creator that the attendee accepted and confirms the
 * participation to the attendee. The source is the waiting row, the data the promotion.
 */
@Asynchronous
public class AgendaEventPromotedListener extends Listener<EventAttendee, EventAttendeePromotion> {

  private final ExoContainer container;

  public AgendaEventPromotedListener(ExoContainer container) {
    this.container = container;
  }

  @Override
  public void onEvent(Event<EventAttendee, EventAttendeePromotion> event) {
    // The listener may run on a thread other than the broadcaster's, so the container is bound to
    // this thread before the notification context is cloned.
    ExoContainerContext.setCurrentContainer(container);
    // Only the event data is used: the attendee is taken from the promotion, not from the waiting
    // row passed as the source.
    EventAttendeePromotion promotion = event.getData();
    NotificationContext ctx = NotificationContextImpl.cloneInstance()
                                                     .append(NotificationUtils.EVENT_REPLY, promotion.attendee())
                                                     .append(NotificationUtils.EVENT_PROMOTION, promotion);
    // Both commands are queued on one executor and run with the same context, so the reply notice
    // and the confirmation share the attendee and promotion values.
    ctx.getNotificationExecutor()
       .with(ctx.makeCommand(NotificationUtils.EVENT_REPLY_KEY))
       .with(ctx.makeCommand(NotificationUtils.PARTICIPATION_CONFIRMED_KEY))
       .execute(ctx);
  }
}
