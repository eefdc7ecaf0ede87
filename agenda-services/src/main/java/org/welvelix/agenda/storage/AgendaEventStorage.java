package org.welvelix.agenda.storage;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.welvelix.agenda.dao.CalendarDAO;
import org.welvelix.agenda.dao.EventAttendeeDAO;
import org.welvelix.agenda.dao.EventConferenceDAO;
import org.welvelix.agenda.dao.EventDAO;
import org.welvelix.agenda.dao.EventDateOptionDAO;
import org.welvelix.agenda.dao.EventRecurrenceDAO;
import org.welvelix.agenda.dao.EventReminderDAO;
import org.welvelix.agenda.entity.EventEntity;
import org.welvelix.agenda.entity.EventRecurrenceEntity;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.util.AgendaDateUtils;
import org.welvelix.agenda.util.DecideContext;
import org.welvelix.agenda.util.EntityMapper;
import org.welvelix.agenda.util.Utils;
import org.welvelix.services.cache.CacheService;
import org.welvelix.services.cache.ExoCache;

/**
 * Stores the events and their rules. Events are cached in the region agenda.event; inside a decide
 * step they are read from the database, under the step's lock, and their cached copies evicted once
 * the step ends.
 */
public class AgendaEventStorage {

  public static final String        EVENT_CACHE_NAME = "agenda.event";

  private final EventDAO            eventDAO;

  private final EventRecurrenceDAO  recurrenceDAO;

  private final CalendarDAO         calendarDAO;

  private final EventAttendeeDAO    attendeeDAO;

  private final EventConferenceDAO  conferenceDAO;

  private final EventReminderDAO    reminderDAO;

  private final EventDateOptionDAO  dateOptionDAO;

  private final ExoCache<Long, Event> eventCache;

  public AgendaEventStorage(EventDAO eventDAO,
                            EventRecurrenceDAO recurrenceDAO,
                            CalendarDAO calendarDAO,
                            EventAttendeeDAO attendeeDAO,
                            EventConferenceDAO conferenceDAO,
                            EventReminderDAO reminderDAO,
                            EventDateOptionDAO dateOptionDAO,
                            CacheService cacheService) {
    this.eventDAO = eventDAO;
    this.recurrenceDAO = recurrenceDAO;
    this.calendarDAO = calendarDAO;
    this.attendeeDAO = attendeeDAO;
    this.conferenceDAO = conferenceDAO;
    this.reminderDAO = reminderDAO;
    this.dateOptionDAO = dateOptionDAO;
    this.eventCache = cacheService.getCacheInstance(EVENT_CACHE_NAME);
  }

  /**
   * @param eventId an event id
   * @return a copy of the event, null when there is none
   */
  public Event getEventById(long eventId) {
    if (DecideContext.current() != null) {
      DecideContext.recordEvent(eventId);
      return readEvent(eventId);
    }
    Event event = eventCache.get(eventId);
    if (event == null) {
      event = readEvent(eventId);
      if (event == null) {
        return null;
      }
      eventCache.put(eventId, event);
    }
    return event.clone();
  }

  /**
   * Stores a new event as given, its rule included.
   *
   * @param event the event
   * @return the stored event
   */
  public Event createEvent(Event event) {
    EventEntity entity = EntityMapper.toEntity(event);
    entity.setId(null);
    entity.setCalendar(calendarDAO.find(event.getCalendarId()));
    entity.setParent(event.getParentId() == 0 ? null : eventDAO.find(event.getParentId()));
    if (entity.getCreatedDate() == null) {
      entity.setCreatedDate(new Date());
    }
    entity = eventDAO.create(entity);
    if (event.getRecurrence() != null) {
      EventRecurrenceEntity recurrence = EntityMapper.toEntity(event, event.getRecurrence());
      // The rule of a copied event is stored anew.
      recurrence.setId(null);
      recurrence.setEvent(entity);
      entity.setRecurrence(recurrenceDAO.create(recurrence));
    }
    return written(entity.getId());
  }

  /**
   * Writes an event as given, but its capacity-reached mark, which only
   * {@link #saveCapacityReachedDate(long, ZonedDateTime)} writes.
   *
   * @param event the event
   * @return the stored event
   */
  public Event updateEvent(Event event) {
    EventEntity entity = eventDAO.find(event.getId());
    EventEntity values = EntityMapper.toEntity(event);
    entity.setCalendar(calendarDAO.find(event.getCalendarId()));
    entity.setModifierId(values.getModifierId());
    entity.setUpdatedDate(new Date());
    entity.setSummary(values.getSummary());
    entity.setDescription(values.getDescription());
    entity.setLocation(values.getLocation());
    entity.setColor(values.getColor());
    entity.setTimeZoneId(values.getTimeZoneId());
    entity.setStartDate(values.getStartDate());
    entity.setEndDate(values.getEndDate());
    entity.setAllDay(values.isAllDay());
    entity.setAvailability(values.getAvailability());
    entity.setStatus(values.getStatus());
    entity.setDatesModified(values.isDatesModified());
    entity.setAllowAttendeeToUpdate(values.isAllowAttendeeToUpdate());
    entity.setAllowAttendeeToInvite(values.isAllowAttendeeToInvite());
    entity.setOpen(values.isOpen());
    entity.setCapacity(values.getCapacity());
    eventDAO.update(entity);
    EventRecurrenceEntity recurrence = entity.getRecurrence();
    if (event.getRecurrence() == null && recurrence != null) {
      entity.setRecurrence(null);
      recurrenceDAO.delete(recurrence);
    } else if (event.getRecurrence() != null) {
      EventRecurrenceEntity written = EntityMapper.toEntity(event, event.getRecurrence());
      written.setId(recurrence == null ? null : recurrence.getId());
      written.setEvent(entity);
      entity.setRecurrence(recurrence == null ? recurrenceDAO.create(written) : recurrenceDAO.update(written));
    }
    return written(entity.getId());
  }

  /**
   * Deletes an event with its attendees, conferences, reminders, proposed dates and rule.
   *
   * @param eventId an event id
   */
  public void deleteEventById(long eventId) {
    EventEntity entity = eventDAO.find(eventId);
    if (entity == null) {
      return;
    }
    attendeeDAO.deleteEventAttendees(eventId);
    conferenceDAO.deleteEventConferences(eventId);
    reminderDAO.deleteEventReminders(eventId);
    dateOptionDAO.deleteEventDateOptions(eventId);
    if (entity.getRecurrence() != null) {
      recurrenceDAO.delete(entity.getRecurrence());
    }
    eventDAO.delete(entity);
    written(eventId);
  }

  /**
   * @param parentId a series id
   * @return the ids of the rows of its dates, ordered by start
   */
  public List<Long> getExceptionalOccurenceIds(long parentId) {
    return eventDAO.getExceptionalOccurences(parentId).stream().map(EventEntity::getId).toList();
  }

  /**
   * @param parentId a series id
   * @return the rows of its dates, read in one statement, ordered by start
   */
  public List<Event> getExceptionalOccurrences(long parentId) {
    return eventDAO.getExceptionalOccurences(parentId).stream().map(EntityMapper::fromEntity).toList();
  }

  /**
   * @param series a series
   * @param occurrenceId an identifier of one of its dates
   * @return the row of that date, the first stored when it has several, null when it has none
   */
  public Event findExceptionalOccurrence(Event series, ZonedDateTime occurrenceId) {
    return Utils.findDateRow(series, getExceptionalOccurrences(series.getId()), occurrenceId);
  }

  /**
   * Moves rows of dates under another series.
   *
   * @param eventIds the rows
   * @param parentId the series receiving them
   */
  public void setParent(List<Long> eventIds, long parentId) {
    if (!eventIds.isEmpty()) {
      eventDAO.setParent(eventIds, eventDAO.find(parentId));
      eventIds.forEach(this::written);
    }
  }

  /**
   * Locks the rows of events, one statement each, until the end of the active transaction.
   *
   * @param eventIds event ids
   */
  public void lockEvents(List<Long> eventIds) {
    eventIds.forEach(eventDAO::lockEvent);
  }

  /**
   * Writes the capacity-reached mark of an event, in the active transaction.
   *
   * @param eventId an event id
   * @param capacityReachedDate the mark, null to clear it
   * @throws jakarta.persistence.TransactionRequiredException when no transaction is active
   */
  public void saveCapacityReachedDate(long eventId, ZonedDateTime capacityReachedDate) {
    eventDAO.updateCapacityReachedDate(eventId, AgendaDateUtils.toDate(capacityReachedDate));
    written(eventId);
  }

  /**
   * @param eventIds events whose cached copies are dropped
   */
  public void evictEvents(Collection<Long> eventIds) {
    eventIds.forEach(eventCache::remove);
  }

  private Event readEvent(long eventId) {
    EventEntity entity = eventDAO.findStored(eventId);
    return entity == null ? null : EntityMapper.fromEntity(entity);
  }

  private Event written(long eventId) {
    eventCache.remove(eventId);
    DecideContext.recordEvent(eventId);
    return readEvent(eventId);
  }

  /**
   * @see EventDAO#getEventIds(long, List, String, Date, Date)
   */
  public List<Long> getEventIds(long userIdentityId,
                                List<Long> identityIds,
                                String query,
                                ZonedDateTime start,
                                ZonedDateTime end) {
    return eventDAO.getEventIds(userIdentityId, identityIds, query, AgendaDateUtils.toDate(start), AgendaDateUtils.toDate(end));
  }
}
