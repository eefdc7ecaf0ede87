/*
 * Turns each save of an agenda event into one analytics entry. It skips the creation caused by
 * splitting a series, then reloads the event by the modification's id. It fills a statistic with
 * the module, the operation, the modifier as user, and the event's ids and status. When the
 * event's calendar is found, it adds the calendar owner's id and, when that identity exists, the
 * owner's provider as owner type. The services are fetched from the current container on each
 * call; the class holds no fields.
 */
package org.welvelix.agenda.listener.analytics;

import io.meeds.analytics.model.StatisticData;
import io.meeds.analytics.utils.AnalyticsUtils;

import org.welvelix.agenda.constant.AgendaEventModificationType;
import org.welvelix.agenda.model.AgendaEventModification;
import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.service.AgendaCalendarService;
import org.welvelix.agenda.service.AgendaEventService;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * Counts each event created or updated in the platform analytics.
 */
public class AgendaSavedEventListener extends Listener<AgendaEventModification, Object> {

  @Override
  public void onEvent(Event<AgendaEventModification, Object> event) throws Exception {
    AgendaEventModification modification = event.getSource();
    // An ADDED flag makes the entry count as eventCreated; any other set of modifications counts
    // as eventUpdated.
    boolean created = modification.hasModification(AgendaEventModificationType.ADDED);
    // the continuation of a split series is created by the split, not by its user
    if (created && modification.hasModification(AgendaEventModificationType.SPLIT)) {
      return;
    }
    org.welvelix.agenda.model.Event agendaEvent = ExoContainerContext.getService(AgendaEventService.class)
                                                                     .getEventById(modification.getEventId());
    // An event the service no longer returns is not counted, and nothing is recorded for this
    // save.
    if (agendaEvent == null) {
      return;
    }
    StatisticData statisticData = new StatisticData();
    statisticData.setModule("agenda");
    statisticData.setSubModule("event");
    statisticData.setOperation(created ? "eventCreated" : "eventUpdated");
    statisticData.setUserId(modification.getModifierId());
    statisticData.addParameter("eventId", agendaEvent.getId());
    statisticData.addParameter("calendarId", agendaEvent.getCalendarId());
    statisticData.addParameter("creatorId", agendaEvent.getCreatorId());
    statisticData.addParameter("status", agendaEvent.getStatus());
    Calendar calendar = ExoContainerContext.getService(AgendaCalendarService.class).getCalendarById(agendaEvent.getCalendarId());
    // Without the calendar, neither owner field is added. Without the owner's identity, the owner
    // id is kept but not its type.
    if (calendar != null) {
      Identity owner = ExoContainerContext.getService(IdentityManager.class).getIdentity(String.valueOf(calendar.getOwnerId()));
      statisticData.addParameter("calendarOwnerId", calendar.getOwnerId());
      if (owner != null) {
        statisticData.addParameter("calendarOwnerType", owner.getProviderId());
      }
    }
    AnalyticsUtils.addStatisticData(statisticData);
  }
}
