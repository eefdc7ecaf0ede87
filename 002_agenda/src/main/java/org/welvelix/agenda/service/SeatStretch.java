package org.welvelix.agenda.service;

import java.time.ZonedDateTime;

/**
 * A span of an event's dates, from included to until excluded; a null bound leaves that side open.
 */
record SeatStretch(ZonedDateTime from, ZonedDateTime until) {
}
