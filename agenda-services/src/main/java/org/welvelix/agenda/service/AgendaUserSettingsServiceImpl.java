/*
 * Declares a settings service implementation that has no members of its own.
 */
package org.welvelix.agenda.service;

public class AgendaUserSettingsServiceImpl implements AgendaUserSettingsService {
}
