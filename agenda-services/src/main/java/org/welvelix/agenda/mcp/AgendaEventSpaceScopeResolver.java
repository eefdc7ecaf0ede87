/*
 * Maps an agenda event id to the id of the space that owns the event's calendar, and tells whether
 * a user may edit that event. spaceOf walks from event to calendar to owner identity to space, and
 * returns null on a missing link, a deleted or non-space owner, or any runtime exception. canEdit
 * defers to the event service's update rule and returns false on any failure. Both methods return
 * early when parseId gives 0.
 */
package org.welvelix.agenda.mcp;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.service.AgendaCalendarService;
import org.welvelix.agenda.service.AgendaEventService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;

import io.meeds.mcp.server.plugin.SpaceScopeResolver;

/**
 * Resolves an agenda event id, as the MCP tools take it in event_id, to the space whose calendar
 * holds the event.
 */
@Service("agendaEventSpaceScopeResolver")
@Profile("mcp-server")
public class AgendaEventSpaceScopeResolver implements SpaceScopeResolver {

  private final AgendaEventService    agendaEventService;

  private final AgendaCalendarService agendaCalendarService;

  private final IdentityManager       identityManager;

  private final SpaceService          spaceService;

  public AgendaEventSpaceScopeResolver(AgendaEventService agendaEventService,
                                       AgendaCalendarService agendaCalendarService,
                                       IdentityManager identityManager,
                                       SpaceService spaceService) {
    this.agendaEventService = agendaEventService;
    this.agendaCalendarService = agendaCalendarService;
    this.identityManager = identityManager;
    this.spaceService = spaceService;
  }

  @Override
  public String getName() {
    return "event";
  }

  @Override
  public Long spaceOf(String eventId) {
    long id = parseId(eventId);
    if (id == 0) {
      return null;
    }
    try {
      Event event = agendaEventService.getEventById(id);
      // Each lookup runs only if the previous one found something, so a missing event or calendar
      // falls through to the null owner check below.
      Calendar calendar = event == null ? null : agendaCalendarService.getCalendarById(event.getCalendarId());
      Identity owner = calendar == null ? null : identityManager.getIdentity(calendar.getOwnerId());
      if (owner == null || owner.isDeleted() || !owner.isSpace()) {
        return null;
      }
      // The owner identity's remote id is used as the space's pretty name.
      Space space = spaceService.getSpaceByPrettyName(owner.getRemoteId());
      return space == null ? null : Long.valueOf(space.getId());
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * @return whether the user, enabled and not deleted, may change the event by the agenda's own rule
   */
  public boolean canEdit(String eventId, String username) {
    long id = parseId(eventId);
    if (id == 0 || StringUtils.isBlank(username)) {
      return false;
    }
    try {
      Identity identity = identityManager.getOrCreateUserIdentity(username);
      // Deleted or disabled users are refused before the event is even loaded.
      if (identity == null || identity.isDeleted() || !identity.isEnable()) {
        return false;
      }
      Event event = agendaEventService.getEventById(id);
      // The identity id is parsed as a long, and a non-numeric id throws, which ends in false
      // through the catch below.
      return event != null && agendaEventService.canUpdateEvent(event, Long.parseLong(identity.getId()));
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * @return the strictly positive id written in digits alone, else 0
   */
  static long parseId(String id) {
    // The 1-to-19 digit pattern rejects signs, spaces and longer strings. A 19-digit value above
    // Long.MAX_VALUE, such as 9999999999999999999, still overflows and yields 0 below. The input
    // "0" also yields 0, which callers reject.
    if (id == null || !id.matches("\\d{1,19}")) {
      return 0;
    }
    try {
      return Long.parseLong(id);
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
