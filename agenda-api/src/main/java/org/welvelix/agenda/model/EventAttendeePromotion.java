package org.welvelix.agenda.model;

/**
 * An attendee given a seat from the waiting list.
 *
 * @param attendee the attendee row as promoted, from the first date promoted
 * @param otherDates the number of the other dates promoted
 * @param openEnded whether the promotion holds for the dates of a series that has no end
 */
public record EventAttendeePromotion(EventAttendee attendee, int otherDates, boolean openEnded) {
}
