package org.welvelix.agenda.model;

import java.time.ZoneId;
import java.util.List;
import java.util.Set;

/**
 * The changes a split of a series gives its continuation, the series holding the dates from the
 * split date on.
 *
 * @param event the continuation as edited: a null start, end, rule or zone continues the series'
 * @param conferences the conferences of the continuation, null to copy the series'
 * @param reminders the reminders of the requester on the continuation, null to copy the series'
 * @param addedIdentityIds the attendees added to the continuation
 * @param removedIdentityIds the attendees removed from the continuation
 * @param readZone the zone the requester read the series in, null when unknown
 */
public record EventSplit(Event event,
                         List<EventConference> conferences,
                         List<EventReminder> reminders,
                         List<Long> addedIdentityIds,
                         Set<Long> removedIdentityIds,
                         ZoneId readZone) {
}
