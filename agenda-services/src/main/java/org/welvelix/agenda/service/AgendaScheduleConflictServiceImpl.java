/*
 * Finds the busy events of an identity within a time range that overlap at least one other busy
 * event there, ordered by start. The range is moved into the given zone before the availability
 * service is asked for busy events. Then each event is compared with every other one through the
 * shared static overlaps check, so the work grows with the square of the number of busy events.
 */
package org.welvelix.agenda.service;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.List;

import org.welvelix.agenda.model.Event;

public class AgendaScheduleConflictServiceImpl implements AgendaScheduleConflictService {

  private final AgendaAvailabilityServiceImpl availabilityService;

  public AgendaScheduleConflictServiceImpl(AgendaAvailabilityServiceImpl availabilityService) {
    this.availabilityService = availabilityService;
  }

  @Override
  public List<Event> getScheduleConflicts(long identityId, ZonedDateTime start, ZonedDateTime end, ZoneId timeZone) {
    // withZoneSameInstant changes only the zone and keeps the instants, so the range covered is
    // the same whatever zones the caller passed.
    List<Event> busyEvents = availabilityService.getBusyEvents(identityId,
                                                               start.withZoneSameInstant(timeZone),
                                                               end.withZoneSameInstant(timeZone));
    // The check other != event compares references, so an event is never its own conflict, but two
    // distinct objects with equal times still conflict with each other.
    return busyEvents.stream()
                     .filter(event -> busyEvents.stream()
                                                .anyMatch(other -> other != event
                                                    && AgendaAvailabilityServiceImpl.overlaps(event.getStart(),
                                                                                              event.getEnd(),
                                                                                              other.getStart(),
                                                                                              other.getEnd())))
                     .sorted(Comparator.comparing(Event::getStart))
                     .toList();
  }
}
