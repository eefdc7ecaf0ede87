package org.welvelix.agenda.model;

/**
 * An event found by a search.
 */
public class EventSearchResult extends Event {
}
