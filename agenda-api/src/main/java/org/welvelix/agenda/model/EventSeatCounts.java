package org.welvelix.agenda.model;

/**
 * The seats of a date.
 *
 * @param taken the seats taken
 * @param waiting the attendees waiting for a seat
 * @param waitingListPosition the rank of an attendee in the waiting list, from 1, null when not
 *          waiting
 */
public record EventSeatCounts(int taken, int waiting, Integer waitingListPosition) {
}
