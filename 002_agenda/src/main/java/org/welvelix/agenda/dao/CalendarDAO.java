package org.welvelix.agenda.dao;

import org.welvelix.agenda.entity.CalendarEntity;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;

public class CalendarDAO extends GenericDAOJPAImpl<CalendarEntity, Long> {
}
