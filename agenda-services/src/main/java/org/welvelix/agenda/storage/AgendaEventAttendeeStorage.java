package org.welvelix.agenda.storage;

import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.dao.EventAttendeeDAO;
import org.welvelix.agenda.dao.EventDAO;
import org.welvelix.agenda.entity.EventAttendeeEntity;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeeList;
import org.welvelix.agenda.util.AgendaDateUtils;
import org.welvelix.agenda.util.EntityMapper;

/**
 * Stores the attendee rows as given: the seat rules are the services' part.
 */
public class AgendaEventAttendeeStorage {

  private final EventAttendeeDAO attendeeDAO;

  private final EventDAO         eventDAO;

  public AgendaEventAttendeeStorage(EventAttendeeDAO attendeeDAO, EventDAO eventDAO) {
    this.attendeeDAO = attendeeDAO;
    this.eventDAO = eventDAO;
  }

  /**
   * @param eventId an event id
   * @return its rows, in the order they were stored
   */
  public EventAttendeeList getEventAttendees(long eventId) {
    return new EventAttendeeList(attendeeDAO.getEventAttendees(eventId)
                                            .stream()
                                            .map(entity -> EntityMapper.fromEntity(entity, eventId))
                                            .toList());
  }

  /**
   * @param eventId an event id
   * @param identityId an identity id
   * @return the rows of that identity on the event, in the order they were stored
   */
  public EventAttendeeList getEventAttendees(long eventId, long identityId) {
    return new EventAttendeeList(getEventAttendees(eventId).getEventAttendees(identityId));
  }

  /**
   * @param eventId an event id
   * @return its waiting rows, the one waiting the longest first
   */
  public List<EventAttendee> getWaitingAttendees(long eventId) {
    return attendeeDAO.getWaitingAttendees(eventId)
                      .stream()
                      .map(row -> new EventAttendee((Long) row[0],
                                                    eventId,
                                                    (Long) row[1],
                                                    AgendaDateUtils.toZonedDateTime((Date) row[2], ZoneOffset.UTC),
                                                    AgendaDateUtils.toZonedDateTime((Date) row[3], ZoneOffset.UTC),
                                                    (EventAttendeeResponse) row[4],
                                                    AgendaDateUtils.toZonedDateTime((Date) row[5], ZoneOffset.UTC)))
                      .toList();
  }

  /**
   * Stores a row: a new one when its id is 0, else over the stored one.
   *
   * @param attendee the row
   * @param eventId the id of its event
   * @return the stored row
   */
  public EventAttendee saveEventAttendee(EventAttendee attendee, long eventId) {
    EventAttendeeEntity entity = EntityMapper.toEntity(attendee);
    entity.setEvent(eventDAO.find(eventId));
    entity = attendee.getId() == 0 ? attendeeDAO.create(entity) : attendeeDAO.update(entity);
    return EntityMapper.fromEntity(entity, eventId);
  }

  /**
   * @param attendeeId the id of a row to delete
   */
  public void removeEventAttendee(long attendeeId) {
    EventAttendeeEntity entity = attendeeDAO.find(attendeeId);
    if (entity != null) {
      attendeeDAO.delete(entity);
    }
  }
}
