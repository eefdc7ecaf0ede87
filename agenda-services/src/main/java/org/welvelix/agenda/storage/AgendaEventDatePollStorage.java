package org.welvelix.agenda.storage;

import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.welvelix.agenda.dao.EventDAO;
import org.welvelix.agenda.dao.EventDateOptionDAO;
import org.welvelix.agenda.dao.EventDateVoteDAO;
import org.welvelix.agenda.entity.EventDateOptionEntity;
import org.welvelix.agenda.entity.EventDateVoteEntity;
import org.welvelix.agenda.model.EventDateOption;
import org.welvelix.agenda.util.AgendaDateUtils;

/**
 * Stores the dates the date polls propose, and the votes for them.
 */
public class AgendaEventDatePollStorage {

  private final EventDAO           eventDAO;

  private final EventDateOptionDAO dateOptionDAO;

  private final EventDateVoteDAO   dateVoteDAO;

  public AgendaEventDatePollStorage(EventDAO eventDAO, EventDateOptionDAO dateOptionDAO, EventDateVoteDAO dateVoteDAO) {
    this.eventDAO = eventDAO;
    this.dateOptionDAO = dateOptionDAO;
    this.dateVoteDAO = dateVoteDAO;
  }

  /**
   * @param eventId a date poll
   * @param zone the zone of the dates returned
   * @return its proposed dates with their voters, in the order they were stored
   */
  public List<EventDateOption> getEventDateOptions(long eventId, ZoneId zone) {
    Map<Long, List<Long>> voters = dateVoteDAO.getEventDateVotes(eventId)
                                              .stream()
                                              .collect(Collectors.groupingBy(vote -> vote.getDateOption().getId(),
                                                                             Collectors.mapping(EventDateVoteEntity::getIdentityId,
                                                                                                Collectors.toList())));
    return dateOptionDAO.getEventDateOptions(eventId)
                        .stream()
                        .map(entity -> new EventDateOption(entity.getId(),
                                                           eventId,
                                                           AgendaDateUtils.toZonedDateTime(entity.getStartDate(), zone),
                                                           AgendaDateUtils.toZonedDateTime(entity.getEndDate(), zone),
                                                           entity.isAllDay(),
                                                           entity.isSelected(),
                                                           voters.getOrDefault(entity.getId(), List.of())))
                        .toList();
  }

  /**
   * @return the proposed date with its voters, null when there is none
   */
  public EventDateOption getEventDateOption(long dateOptionId, ZoneId zone) {
    EventDateOptionEntity entity = dateOptionDAO.find(dateOptionId);
    return entity == null ? null
                          : getEventDateOptions(entity.getEvent().getId(), zone).stream()
                                                                                .filter(option -> option.getId() == dateOptionId)
                                                                                .findFirst()
                                                                                .orElse(null);
  }

  /**
   * Replaces the votes of a user for the dates of a date poll.
   *
   * @param eventId a date poll
   * @param dateOptionIds the dates the user votes for
   * @param identityId the user
   */
  public void saveEventDateVotes(long eventId, List<Long> dateOptionIds, long identityId) {
    dateVoteDAO.deleteEventDateVotes(eventId, identityId);
    for (long dateOptionId : dateOptionIds) {
      EventDateVoteEntity vote = new EventDateVoteEntity();
      vote.setDateOption(dateOptionDAO.find(dateOptionId));
      vote.setIdentityId(identityId);
      dateVoteDAO.create(vote);
    }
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
