package org.welvelix.agenda.service;

import java.util.List;

import org.welvelix.agenda.model.GuestUser;

/**
 * Reads, saves and removes the guest users of a calendar event, keyed by event id. isGuest checks
 * guest status by both a user identifier and an email address.
 */
public interface AgendaEventGuestService {

  /**
   * @param eventId related calendar event id
   * @return List of {@link GuestUser}
   */
  List<GuestUser> getEventGuests(long eventId);

  /**
   * Save or update the guests related to an event
   * 
   * @param eventId related calendar event id
   * @param guestUsers list of {@link GuestUser}
   */
  void saveEventGuests(long eventId, List<GuestUser> guestUsers);

  /**
   * Remove guest users related to event
   * 
   * @param eventId event id
   */
  void deleteEventGuests(long eventId);

  /**
   * @param userId user identifier
   * @param email user email address
   * @param eventId related calendar event id
   * @return true if user is guest of event
   */
  boolean isGuest(String userId, String email, long eventId);

}
