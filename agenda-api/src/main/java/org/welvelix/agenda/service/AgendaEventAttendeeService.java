package org.welvelix.agenda.service;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.model.AgendaEventModification;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeeList;
import org.welvelix.agenda.model.EventAttendeesExport;
import org.welvelix.agenda.model.EventResponseOutcome;
import org.welvelix.agenda.model.EventSeatCounts;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.social.core.identity.model.Identity;

/**
 * The attendees of the events and their answers. Where an event has a capacity, a Yes takes a free
 * seat or waits for one, and a freed seat goes to the attendee waiting the longest. The answers of
 * a series are held by rows ranged by date.
 */
public interface AgendaEventAttendeeService {

  /**
   * @param eventId an event id
   * @return its attendee rows, in the order they were stored
   */
  EventAttendeeList getEventAttendees(long eventId);

  /**
   * Saves the attendee list of an event: the attendees left out of it are removed, the seats they
   * free are given to the waiting list.
   *
   * @param event the event
   * @param attendees its attendees
   * @param userIdentityId the user saving them
   * @param sendInvitations whether the attendees are invited
   * @param resetResponses whether the answers start over
   * @param modification the change of the event the save belongs to, null when none
   */
  void saveEventAttendees(Event event,
                          List<EventAttendee> attendees,
                          long userIdentityId,
                          boolean sendInvitations,
                          boolean resetResponses,
                          AgendaEventModification modification);

  /**
   * Answers an event, every date of a series, or one date of a series.
   *
   * @param eventId an event or a series
   * @param occurrenceId the date answered, null for every date
   * @param identityId the attendee
   * @param response the answer
   * @param sendResponse whether the answer is told as sent
   * @return the answer as decided
   * @throws IllegalAccessException when the identity may not answer
   * @throws ObjectNotFoundException when the event is gone
   */
  EventResponseOutcome sendEventResponse(long eventId,
                                         ZonedDateTime occurrenceId,
                                         long identityId,
                                         EventAttendeeResponse response,
                                         boolean sendResponse) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * Answers an event, or every date of a series.
   *
   * @see #sendEventResponse(long, ZonedDateTime, long, EventAttendeeResponse, boolean)
   */
  void sendEventResponse(long eventId, long identityId, EventAttendeeResponse response) throws IllegalAccessException,
                                                                                        ObjectNotFoundException;

  /**
   * Answers the dates of a series from a date on.
   *
   * @param eventId a series
   * @param fromOccurrenceId the first date answered
   * @param identityId the attendee
   * @param response the answer
   * @return the answer as decided
   * @throws IllegalAccessException when the identity may not answer
   * @throws ObjectNotFoundException when the series is gone
   */
  EventResponseOutcome sendUpcomingEventResponse(long eventId,
                                                 ZonedDateTime fromOccurrenceId,
                                                 long identityId,
                                                 EventAttendeeResponse response) throws IllegalAccessException,
                                                                                 ObjectNotFoundException;

  /**
   * Answers the dates of a series from a date on.
   *
   * @param sendResponse whether the answer is told as sent
   * @see #sendUpcomingEventResponse(long, ZonedDateTime, long, EventAttendeeResponse)
   */
  EventResponseOutcome sendUpcomingEventResponse(long eventId,
                                                 ZonedDateTime fromOccurrenceId,
                                                 long identityId,
                                                 EventAttendeeResponse response,
                                                 boolean sendResponse) throws IllegalAccessException,
                                                                       ObjectNotFoundException;

  /**
   * @param eventId an event or a series
   * @param occurrenceId a date of a series, null for the event itself
   * @param identityId an attendee whose place in the waiting list is given, 0 for none
   * @return the seats taken and waited for at that date
   */
  EventSeatCounts getSeatCounts(long eventId, ZonedDateTime occurrenceId, long identityId);

  /**
   * Starts the answers of an event over, but those of the given attendees, without promoting
   * anybody.
   *
   * @param eventId an event
   * @param keptIdentityIds the attendees whose answer is kept
   */
  void resetEventResponses(long eventId, Set<Long> keptIdentityIds);

  /**
   * Invites attendees to an event, once the running decide step is committed if any.
   *
   * @param event the event
   * @param attendees the attendees invited
   * @param modification the change of the event
   */
  void sendInvitations(Event event, List<EventAttendee> attendees, AgendaEventModification modification);

  /**
   * @param event an event, a series read as a whole, or a date of a series, stored or computed
   * @return the attendee rows valid at the date the event stands for: at the next date for a series
   *         read as a whole, every row for an event of one date
   */
  List<EventAttendee> getDateAttendees(Event event);

  /**
   * @param eventId an event or a series
   * @return one row by attendee: for a series, the row valid at its next date, or a copy with no
   *         answer when the attendee only answered later dates
   */
  List<EventAttendee> getSeriesAttendees(long eventId);

  /**
   * @param eventId an event or a series
   * @param identityId an attendee
   * @return the row of the attendee valid at the next date of a series, or a copy with no answer
   *         when the attendee only answered later dates; null when the attendee has no row
   */
  EventAttendee getSeriesAttendee(long eventId, long identityId);

  /**
   * @param eventId an event or a series
   * @param identityId an attendee
   * @return the answer of the attendee at the next date of a series, NEEDS_ACTION when none
   * @throws ObjectNotFoundException when the event is gone
   */
  EventAttendeeResponse getSeriesResponse(long eventId, long identityId) throws ObjectNotFoundException;

  /**
   * @param eventId an event or a series
   * @param occurrenceId a date of a series, on its own row when it has one; null for the next date
   * @param identityId an attendee
   * @return the answer of the attendee there, NEEDS_ACTION when none
   * @throws ObjectNotFoundException when the event is gone
   */
  EventAttendeeResponse getEventResponse(long eventId, ZonedDateTime occurrenceId, long identityId) throws ObjectNotFoundException;

  /**
   * @param eventId an event or a series
   * @param response an answer
   * @return the attendee rows giving that answer, at any date
   */
  List<EventAttendee> getEventAttendees(long eventId, EventAttendeeResponse response);

  /**
   * @param eventId an event or a series
   * @param occurrenceId a date of a series, on its own row when it has one
   * @param response an answer
   * @return the attendee rows valid at that date that give the answer
   */
  List<EventAttendee> getEventAttendees(long eventId, ZonedDateTime occurrenceId, EventAttendeeResponse response);

  /**
   * Gives the seats free on an event, a series or the row of one of its dates to the waiting list,
   * the attendee waiting the longest first, and tells each attendee promoted. A date over gives none.
   *
   * @param eventId the event
   */
  void promoteWaitingAttendees(long eventId);

  /**
   * Writes the capacity-reached mark of an event as its seats stand, without telling it: set when
   * full, cleared when a seat is free. A row of a date full at the limit of its series marks the
   * series too.
   *
   * @param eventId an event, a series or the row of one of its dates
   */
  void updateCapacityReachedDate(long eventId);

  /**
   * @param eventId an event
   * @param identityId an identity
   * @return whether the identity is an attendee of the event at one of its dates at least
   */
  boolean isEventAttendee(long eventId, long identityId);

  /**
   * Exports the attendees of an event, or of one date of a series, as a CSV file: their names,
   * their e-mail addresses where the platform shows them, and their answers, labelled in the
   * language of the user who exports them.
   *
   * @param eventId an event or a series
   * @param occurrenceId a date of the series, null for the event or the next date of the series
   * @param identityId the user who exports, who must be allowed to update the event
   * @param locale the language of the labels
   * @param userZone the zone of the user, which gives the day the file is named after
   * @return the file
   * @throws ObjectNotFoundException when the event or its date is gone or cancelled
   * @throws IllegalAccessException when the user may not update the event
   * @throws IllegalArgumentException agenda.export.datePoll when the event is a poll of dates
   */
  EventAttendeesExport exportEventAttendees(long eventId,
                                            ZonedDateTime occurrenceId,
                                            long identityId,
                                            Locale locale,
                                            ZoneId userZone) throws ObjectNotFoundException, IllegalAccessException;

  /**
   * Finds the user behind an e-mail address typed by a registered user. No address is told apart
   * from another that its owner or the platform keeps private.
   *
   * @param email an e-mail address, never a pattern
   * @param callerIdentityId the identity of the user who typed it
   * @return the one enabled user owning the address, null when there is none, several, or the
   *         address is not shown to others
   * @throws IllegalStateException when the user directory cannot be read
   */
  Identity getUserIdentityByEmail(String email, long callerIdentityId);
}
