package org.welvelix.agenda.mcp;

import java.time.ZoneOffset;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import org.welvelix.agenda.model.EventDateOption;
import org.welvelix.agenda.service.AgendaEventDatePollService;

import io.meeds.mcp.server.plugin.SpaceScopeResolver;

/**
 * Resolves the id of a date proposed by a date poll, as confirm_date_poll takes it in
 * date_option_id, to the space of the poll's event.
 */
@Service("agendaEventDateOptionSpaceScopeResolver")
@Profile("mcp-server")
public class AgendaEventDateOptionSpaceScopeResolver implements SpaceScopeResolver {

  private final AgendaEventDatePollService    agendaEventDatePollService;

  private final AgendaEventSpaceScopeResolver eventResolver;

  public AgendaEventDateOptionSpaceScopeResolver(AgendaEventDatePollService agendaEventDatePollService,
                                                 AgendaEventSpaceScopeResolver eventResolver) {
    this.agendaEventDatePollService = agendaEventDatePollService;
    this.eventResolver = eventResolver;
  }

  @Override
  public String getName() {
    return "event_date_option";
  }

  @Override
  public Long spaceOf(String dateOptionId) {
    String eventId = eventIdOf(dateOptionId);
    return eventId == null ? null : eventResolver.spaceOf(eventId);
  }

  /**
   * @return whether the user may change the poll's event, and so confirm one of its dates
   */
  public boolean canEdit(String dateOptionId, String username) {
    String eventId = eventIdOf(dateOptionId);
    return eventId != null && eventResolver.canEdit(eventId, username);
  }

  private String eventIdOf(String dateOptionId) {
    long id = AgendaEventSpaceScopeResolver.parseId(dateOptionId);
    if (id == 0) {
      return null;
    }
    try {
      EventDateOption dateOption = agendaEventDatePollService.getEventDateOption(id, ZoneOffset.UTC);
      return dateOption == null ? null : String.valueOf(dateOption.getEventId());
    } catch (RuntimeException e) {
      return null;
    }
  }
}
