package org.welvelix.agenda.service;

import java.time.ZonedDateTime;

import org.welvelix.agenda.constant.EventAttendeeResponse;

/**
 * A range of the dates of an event given one answer, as one attendee row.
 *
 * @param from the first date, included, null when open
 * @param until the end, excluded, null when open
 * @param response the answer decided over the range
 * @param countedDate the first date whose seats decided it, null when none did
 */
record SeatPiece(ZonedDateTime from, ZonedDateTime until, EventAttendeeResponse response, ZonedDateTime countedDate) {
}
