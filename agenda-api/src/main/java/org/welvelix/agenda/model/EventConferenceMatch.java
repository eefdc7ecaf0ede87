package org.welvelix.agenda.model;

/**
 * A conference link holding a call, and the series (or single event) it belongs to.
 *
 * @param url the link
 * @param seriesId the id of the series, or of the event when it is not a date of a series
 */
public record EventConferenceMatch(String url, long seriesId) {
}
