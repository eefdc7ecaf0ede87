package org.welvelix.agenda.dao;

import org.welvelix.agenda.entity.RemoteProviderEntity;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;

public class RemoteProviderDAO extends GenericDAOJPAImpl<RemoteProviderEntity, Long> {
}
