package org.welvelix.agenda.rest.model;

/**
 * The REST payload of an event found by a search.
 */
public class EventSearchResultEntity extends EventEntity {
}
