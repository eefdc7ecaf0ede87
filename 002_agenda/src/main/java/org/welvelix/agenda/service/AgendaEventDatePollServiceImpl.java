package org.welvelix.agenda.service;

import java.time.ZoneId;
import java.util.List;

import org.welvelix.agenda.model.EventDateOption;
import org.welvelix.agenda.storage.AgendaEventDatePollStorage;

public class AgendaEventDatePollServiceImpl implements AgendaEventDatePollService {

  private final AgendaEventDatePollStorage datePollStorage;

  public AgendaEventDatePollServiceImpl(AgendaEventDatePollStorage datePollStorage) {
    this.datePollStorage = datePollStorage;
  }

  @Override
  public List<EventDateOption> getEventDateOptions(long eventId, ZoneId userTimeZone) {
    return datePollStorage.getEventDateOptions(eventId, userTimeZone);
  }

  @Override
  public void saveEventDateOptions(long eventId, List<EventDateOption> dateOptions) {
    for (EventDateOption dateOption : dateOptions) {
      EventDateOption saved = new EventDateOption(dateOption.getId(),
                                                  eventId,
                                                  dateOption.getStart(),
                                                  dateOption.getEnd(),
                                                  dateOption.isAllDay(),
                                                  dateOption.isSelected(),
                                                  null);
      datePollStorage.saveEventDateOption(saved);
    }
  }
}
