package org.welvelix.agenda.service;

import java.util.List;

/**
 * What a decide step works on: the event rows it locks first, and the event it decides for.
 *
 * @param lockedEventIds the event rows locked, in order
 * @param eventId the event decided for
 * @param parentId the series of that event, 0 when it belongs to none
 */
public record DecideTarget(List<Long> lockedEventIds, long eventId, long parentId) {
}
