package org.welvelix.agenda.service;

import java.time.ZonedDateTime;

import org.welvelix.agenda.constant.EventAttendeeResponse;

/**
 * A span of an event's dates, from included to until excluded, that takes one answer. The counted
 * date is the date inside it whose seat count decided that answer, or null when none did.
 */
record SeatPiece(ZonedDateTime from, ZonedDateTime until, EventAttendeeResponse response, ZonedDateTime countedDate) {
}
