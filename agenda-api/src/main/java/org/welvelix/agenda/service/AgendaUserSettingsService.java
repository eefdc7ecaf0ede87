package org.welvelix.agenda.service;

/**
 * The agenda settings of each user.
 */
public interface AgendaUserSettingsService {
}
