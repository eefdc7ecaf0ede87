package org.welvelix.agenda.model;

import java.time.ZonedDateTime;

import org.welvelix.agenda.constant.EventAttendeeResponse;

/**
 * The outcome of an answer once the seats are decided.
 *
 * @param response the answer as decided at the next date
 * @param firstWaitingOccurrenceId the first date waited on, null when none
 */
public record EventResponseOutcome(EventAttendeeResponse response, ZonedDateTime firstWaitingOccurrenceId) {
}
