package org.welvelix.agenda.storage;

import java.time.ZoneId;
import java.util.List;

import org.welvelix.agenda.dao.EventDAO;
import org.welvelix.agenda.dao.EventDateOptionDAO;
import org.welvelix.agenda.entity.EventDateOptionEntity;
import org.welvelix.agenda.model.EventDateOption;
import org.welvelix.agenda.util.AgendaDateUtils;

/**
 * Stores the dates the date polls propose.
 */
public class AgendaEventDatePollStorage {

  private final EventDAO           eventDAO;

  private final EventDateOptionDAO dateOptionDAO;

  public AgendaEventDatePollStorage(EventDAO eventDAO, EventDateOptionDAO dateOptionDAO) {
    this.eventDAO = eventDAO;
    this.dateOptionDAO = dateOptionDAO;
  }

  /**
   * @param eventId a date poll
   * @param zone the zone of the dates returned
   * @return its proposed dates, in the order they were stored
   */
  public List<EventDateOption> getEventDateOptions(long eventId, ZoneId zone) {
    return dateOptionDAO.getEventDateOptions(eventId)
                        .stream()
                        .map(entity -> new EventDateOption(entity.getId(),
                                                           eventId,
                                                           AgendaDateUtils.toZonedDateTime(entity.getStartDate(), zone),
                                                           AgendaDateUtils.toZonedDateTime(entity.getEndDate(), zone),
                                                           entity.isAllDay(),
                                                           entity.isSelected(),
                                                           null))
                        .toList();
  }

  public void saveEventDateOption(EventDateOption dateOption) {
    EventDateOptionEntity entity = new EventDateOptionEntity();
    entity.setId(dateOption.getId() == 0 ? null : dateOption.getId());
    entity.setEvent(eventDAO.find(dateOption.getEventId()));
    entity.setStartDate(AgendaDateUtils.toDate(dateOption.getStart()));
    entity.setEndDate(AgendaDateUtils.toDate(dateOption.getEnd()));
    entity.setAllDay(dateOption.isAllDay());
    entity.setSelected(dateOption.isSelected());
    if (entity.getId() == null) {
      dateOptionDAO.create(entity);
    } else {
      dateOptionDAO.update(entity);
    }
  }
}
