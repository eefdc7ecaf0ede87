package org.welvelix.agenda.notification.plugin;

import java.time.ZonedDateTime;

import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.service.AgendaEventService;
import org.welvelix.commons.api.notification.plugin.BaseNotificationPlugin;
import org.welvelix.container.xml.InitParams;

/**
 * A notification plugin of the agenda, whose kind is named by its configuration.
 */
public abstract class AgendaBaseNotificationPlugin extends BaseNotificationPlugin {

  public static final String PLUGIN_KEY_PARAM = "agenda.notification.plugin.key";

  private final String       id;

  protected AgendaBaseNotificationPlugin(InitParams initParams) {
    this.id = initParams.getValueParam(PLUGIN_KEY_PARAM).getValue();
  }

  @Override
  public String getId() {
    return id;
  }

  /**
   * @return the event, or null when it is gone or no longer confirmed
   */
  protected static Event getConfirmedEvent(AgendaEventService agendaEventService, long eventId) {
    Event event = agendaEventService.getEventById(eventId);
    return event == null || event.getStatus() != EventStatus.CONFIRMED ? null : event;
  }

  /**
   * @return the date of a series stored with its own changes, or null
   */
  protected static Event getStoredDate(AgendaEventService agendaEventService, Event event, ZonedDateTime occurrenceId) {
    return occurrenceId == null || event.getParentId() > 0 || event.getRecurrence() == null ? null
                                                                                            : agendaEventService.getExceptionalOccurrenceEvent(event.getId(),
                                                                                                                                               occurrenceId);
  }
}
