package org.welvelix.agenda.service;

import java.time.ZonedDateTime;

/**
 * A range of the dates of an event over which the seats taken do not change.
 *
 * @param from the first date, included, null when open
 * @param until the end, excluded, null when open
 */
record SeatStretch(ZonedDateTime from, ZonedDateTime until) {
}
