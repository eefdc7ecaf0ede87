package org.welvelix.agenda.service;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.welvelix.agenda.exception.AgendaException;
import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventConference;
import org.welvelix.agenda.model.EventDateOption;
import org.welvelix.agenda.model.EventReminder;
import org.welvelix.agenda.model.EventSplit;
import org.welvelix.agenda.model.RemoteEvent;
import org.welvelix.commons.exception.ObjectNotFoundException;

/**
 * Reads and writes the events of the agenda: single events, series, the dates of a series and the
 * dates a series stores on their own rows. Writes are made on behalf of the user given as
 * userIdentityId, and are refused with IllegalAccessException when that user lacks the right.
 */
public interface AgendaEventService {

  /**
   * @param eventId an event id
   * @return the stored event, null when there is none
   */
  Event getEventById(long eventId);

  /**
   * @param eventId an event id
   * @param timeZone the zone to give the dates in, the event's when null
   * @param userIdentityId the reader
   * @return the event as the reader sees it, null when there is none
   * @throws IllegalAccessException when the reader may not see it
   */
  Event getEventById(long eventId, ZoneId timeZone, long userIdentityId) throws IllegalAccessException;

  /**
   * @param parentEventId a series id
   * @param occurrenceId a date of the series
   * @param timeZone the zone to give the dates in
   * @param userIdentityId the reader
   * @return the row stored for that date, else the date as the rule gives it
   * @throws IllegalAccessException when the reader may not see the series
   */
  Event getEventOccurrence(long parentEventId,
                           ZonedDateTime occurrenceId,
                           ZoneId timeZone,
                           long userIdentityId) throws IllegalAccessException;

  /**
   * @param recurrentEvent a series
   * @param start start of the period
   * @param end end of the period
   * @param timeZone the zone of the dates returned
   * @param limit the most dates returned, 0 for all
   * @return the dates the rule gives in the period
   */
  List<Event> getEventOccurrencesInPeriod(Event recurrentEvent,
                                          ZonedDateTime start,
                                          ZonedDateTime end,
                                          ZoneId timeZone,
                                          int limit);

  /**
   * @param parentEventId a series id
   * @param occurrenceId a date of the series
   * @return the row stored for that date, null when there is none
   */
  Event getExceptionalOccurrenceEvent(long parentEventId, ZonedDateTime occurrenceId);

  /**
   * Stores a row for a date of a series, copying the series and the attendees valid at that date,
   * unless the date has one.
   *
   * @param eventId a series id
   * @param occurrenceId a date of the series
   * @return the row of the date
   * @throws ObjectNotFoundException when the series is gone
   */
  Event saveEventExceptionalOccurrence(long eventId, ZonedDateTime occurrenceId) throws ObjectNotFoundException;

  /**
   * Stores a row for a date of a series with the given attendees, conferences and reminders, each
   * copied from the series when null, unless the date has one.
   *
   * @param eventId a series id
   * @param attendees the attendees of the date
   * @param conferences the conferences of the date
   * @param reminders the reminders of the date
   * @param occurrenceId a date of the series
   * @return the row of the date
   * @throws ObjectNotFoundException when the series is gone
   */
  Event createEventExceptionalOccurrence(long eventId,
                                         List<EventAttendee> attendees,
                                         List<EventConference> conferences,
                                         List<EventReminder> reminders,
                                         ZonedDateTime occurrenceId) throws ObjectNotFoundException;

  /**
   * Creates an event, or the row of a date of a series when the event has a parent and an
   * occurrence.
   *
   * @param event the event
   * @param attendees its attendees
   * @param conferences its conferences
   * @param reminders the reminders of the creator
   * @param dateOptions the dates proposed by a date poll
   * @param remoteEvent the copy of the event in a remote calendar
   * @param sendInvitation whether the attendees are invited
   * @param userIdentityId the creator
   * @return the stored event
   * @throws IllegalAccessException when the user may not create it
   * @throws ObjectNotFoundException when the series of a date is gone
   */
  Event createEvent(Event event,
                    List<EventAttendee> attendees,
                    List<EventConference> conferences,
                    List<EventReminder> reminders,
                    List<EventDateOption> dateOptions,
                    RemoteEvent remoteEvent,
                    boolean sendInvitation,
                    long userIdentityId) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * Creates an event.
   *
   * @param confirmClose whether closing an event that has a waiting list is confirmed
   * @see #createEvent(Event, List, List, List, List, RemoteEvent, boolean, long)
   */
  Event createEvent(Event event,
                    List<EventAttendee> attendees,
                    List<EventConference> conferences,
                    List<EventReminder> reminders,
                    List<EventDateOption> dateOptions,
                    RemoteEvent remoteEvent,
                    boolean sendInvitation,
                    boolean confirmClose,
                    long userIdentityId) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * Updates an event. Null conferences, reminders or date options are left unchanged.
   *
   * @return the stored event
   * @throws IllegalAccessException when the user may not update it
   * @throws ObjectNotFoundException when the event is gone
   */
  Event updateEvent(Event event,
                    List<EventAttendee> attendees,
                    List<EventConference> conferences,
                    List<EventReminder> reminders,
                    List<EventDateOption> dateOptions,
                    RemoteEvent remoteEvent,
                    boolean sendInvitation,
                    long userIdentityId) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * Updates an event.
   *
   * @param confirmClose whether closing an event that has a waiting list is confirmed
   * @see #updateEvent(Event, List, List, List, List, RemoteEvent, boolean, long)
   */
  Event updateEvent(Event event,
                    List<EventAttendee> attendees,
                    List<EventConference> conferences,
                    List<EventReminder> reminders,
                    List<EventDateOption> dateOptions,
                    RemoteEvent remoteEvent,
                    boolean sendInvitation,
                    boolean confirmClose,
                    long userIdentityId) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * Updates some fields of an event.
   *
   * @param eventId the event id
   * @param fields the values of the fields, by field name
   * @param updateAllOccurrences whether the stored dates of a series follow
   * @param sendInvitation whether the attendees are told
   * @param userIdentityId the user
   * @throws IllegalAccessException when the user may not update it
   * @throws ObjectNotFoundException when the event is gone
   */
  void updateEventFields(long eventId,
                         Map<String, List<String>> fields,
                         boolean updateAllOccurrences,
                         boolean sendInvitation,
                         long userIdentityId) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * Updates some fields of an event.
   *
   * @param confirmClose whether closing an event that has a waiting list is confirmed
   * @see #updateEventFields(long, Map, boolean, boolean, long)
   */
  void updateEventFields(long eventId,
                         Map<String, List<String>> fields,
                         boolean updateAllOccurrences,
                         boolean sendInvitation,
                         boolean confirmClose,
                         long userIdentityId) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * Chooses the date of a date poll, which confirms the event and starts its answers over.
   *
   * @param eventId the date poll
   * @param dateOptionId the chosen option
   * @param userIdentityId the user
   * @throws IllegalAccessException when the user may not update the event
   * @throws ObjectNotFoundException when the event or the option is gone
   */
  void selectEventDateOption(long eventId, long dateOptionId, long userIdentityId) throws IllegalAccessException,
                                                                                   ObjectNotFoundException;

  /**
   * Moves the stored dates of a series, from a date on, under another series.
   *
   * @param fromSeriesId the series holding the dates
   * @param toSeriesId the series receiving them
   * @param fromOccurrenceId the first date moved
   * @param userIdentityId the user
   * @throws IllegalAccessException when the user may not update both series
   * @throws AgendaException when a series is gone
   */
  void moveExceptionalOccurrences(long fromSeriesId,
                                  long toSeriesId,
                                  ZonedDateTime fromOccurrenceId,
                                  long userIdentityId) throws IllegalAccessException, AgendaException;

  /**
   * Splits a series at one of its dates: the series ends on the date before, and a continuation
   * holds the dates from it on, with the changes asked and the answers in force from it on, which
   * restart but the requester's when a date moves.
   *
   * @param seriesId the series
   * @param split the changes of the continuation
   * @param splitFrom the first date of the continuation, a date of the series but its first
   * @param sendInvitation whether the attendees of the continuation are told
   * @param confirmClose whether closing the continuation while attendees wait is confirmed
   * @param userIdentityId the requester
   * @return the continuation
   * @throws IllegalAccessException when the requester may not update the series or create events in
   *           its calendar
   * @throws AgendaException when the series is gone
   */
  Event splitEvent(long seriesId,
                   EventSplit split,
                   ZonedDateTime splitFrom,
                   boolean sendInvitation,
                   boolean confirmClose,
                   long userIdentityId) throws IllegalAccessException, AgendaException;

  /**
   * @param calendar a calendar
   * @param identityId a user
   * @return whether the user may create events in the calendar
   */
  boolean canCreateEvent(Calendar calendar, long identityId);

  /**
   * @param event an event
   * @param identityId a user
   * @return whether the user may change the event: its creator, or who may edit every event of its
   *         calendar
   */
  boolean canUpdateEvent(Event event, long identityId);

  /**
   * Lists the events a user sees: those the user created or is invited to, alone or with a space the
   * user is a member of, and those of the calendars of the user and of these spaces. A series gives
   * its dates of the period, each of them its stored row when it has one; without a period, it is
   * given whole.
   *
   * @param userIdentityId the user
   * @param query words that the title, the description or the location holds, null for any event
   * @param start start of the period, null for none
   * @param end end of the period, null for none
   * @param timeZone the zone of the dates returned
   * @param limit the largest number of events returned, 0 for no limit
   * @return the events ordered by start
   */
  List<Event> getEvents(long userIdentityId,
                        String query,
                        ZonedDateTime start,
                        ZonedDateTime end,
                        ZoneId timeZone,
                        int limit);

  /**
   * Deletes an event, or a series with its stored dates.
   *
   * @param eventId the event
   * @param userIdentityId the user
   * @throws IllegalAccessException when the user may not update the event
   * @throws ObjectNotFoundException when the event is gone
   */
  void deleteEventById(long eventId, long userIdentityId) throws IllegalAccessException, ObjectNotFoundException;
}
