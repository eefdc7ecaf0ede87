/*
 * Adds no query of its own, so recurrence rows use only the inherited generic operations.
 */
package org.welvelix.agenda.dao;

import org.welvelix.agenda.entity.EventRecurrenceEntity;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;

public class EventRecurrenceDAO extends GenericDAOJPAImpl<EventRecurrenceEntity, Long> {
}
