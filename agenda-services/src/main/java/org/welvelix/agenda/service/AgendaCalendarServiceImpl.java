/*
 * Creates and reads calendars through the storage and decides who may add or edit events in them.
 * A calendar belongs to an identity. When that identity is a space, creating events needs space
 * membership and editing others' events needs space manager rights; otherwise only the owner may
 * do either. getOrCreateOwnerCalendar creates the owner's calendar on first read through
 * createCalendar, so that creation is broadcast like any other. getVisibleOwnerIds gives the
 * user's own identity id followed by the identity ids of the spaces the user belongs to.
 */
package org.welvelix.agenda.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.storage.AgendaCalendarStorage;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;

public class AgendaCalendarServiceImpl implements AgendaCalendarService {

  /**
   * Provider id of space identities; comparing an owner's provider with it tells space calendars
   * from personal ones.
   */
  public static final String          SPACE_PROVIDER   = Identity.SPACE_PROVIDER;

  /**
   * Listener event name broadcast after each creation.
   */
  public static final String          CALENDAR_CREATED = "exo.agenda.calendar.created";

  private final AgendaCalendarStorage calendarStorage;

  private final IdentityManager       identityManager;

  private final SpaceService          spaceService;

  private final ListenerService       listenerService;

  public AgendaCalendarServiceImpl(AgendaCalendarStorage calendarStorage,
                                   IdentityManager identityManager,
                                   SpaceService spaceService,
                                   ListenerService listenerService) {
    this.calendarStorage = calendarStorage;
    this.identityManager = identityManager;
    this.spaceService = spaceService;
    this.listenerService = listenerService;
  }

  @Override
  public Calendar getCalendarById(long calendarId) {
    return calendarStorage.getCalendarById(calendarId);
  }

  @Override
  public Calendar createCalendar(Calendar calendar) {
    Calendar createdCalendar = calendarStorage.createCalendar(calendar);
    // Listeners receive the calendar returned by the storage, not the one passed in.
    listenerService.broadcast(CALENDAR_CREATED, createdCalendar, null);
    return createdCalendar;
  }

  @Override
  public boolean canCreateEvent(Calendar calendar, long identityId) {
    Space space = getSpace(calendar);
    // On a personal calendar only the owner may create events; on a space calendar any member may.
    return space == null ? calendar.getOwnerId() == identityId : spaceService.isMember(space, getUserName(identityId));
  }

  @Override
  public boolean canEditEvents(Calendar calendar, long identityId) {
    Space space = getSpace(calendar);
    // On a space calendar, editing every event needs manager rights; on a personal calendar only
    // the owner has them.
    return space == null ? calendar.getOwnerId() == identityId : spaceService.isManager(space, getUserName(identityId));
  }

  @Override
  public boolean isSpaceCalendar(Calendar calendar) {
    return getSpace(calendar) != null;
  }

  @Override
  public Calendar getOrCreateOwnerCalendar(long ownerId) {
    Calendar calendar = calendarStorage.getCalendarByOwnerId(ownerId);
    if (calendar == null) {
      Identity owner = identityManager.getIdentity(String.valueOf(ownerId));
      // A missing calendar is built with id 0 and the owner's full name as its name, or a null
      // name when the identity is unknown.
      calendar = createCalendar(new Calendar(0,
                                             ownerId,
                                             false,
                                             owner == null ? null : owner.getProfile().getFullName(),
                                             null,
                                             null,
                                             null));
    }
    return calendar;
  }

  @Override
  public List<Long> getVisibleOwnerIds(long identityId) {
    List<Long> ownerIds = new ArrayList<>();
    // The user's own id always comes first, even when the identity is unknown.
    ownerIds.add(identityId);
    String userName = getUserName(identityId);
    if (userName != null) {
      // Looks up or creates the identity of each space by its pretty name and parses its id as a
      // number; spaces whose identity comes back null are skipped.
      spaceService.getMemberSpaces(userName)
                  .stream()
                  .map(space -> identityManager.getOrCreateIdentity(SPACE_PROVIDER, space.getPrettyName()))
                  .filter(Objects::nonNull)
                  .forEach(space -> ownerIds.add(Long.parseLong(space.getId())));
    }
    return ownerIds;
  }

  private Space getSpace(Calendar calendar) {
    Identity owner = identityManager.getIdentity(String.valueOf(calendar.getOwnerId()));
    // A calendar is a space calendar only when its owner identity exists and has the space
    // provider. The space is then found by the identity's remote id, and that lookup may still
    // give null.
    return owner == null || !SPACE_PROVIDER.equals(owner.getProviderId()) ? null
                                                                           : spaceService.getSpaceByPrettyName(owner.getRemoteId());
  }

  private String getUserName(long identityId) {
    Identity identity = identityManager.getIdentity(String.valueOf(identityId));
    // The remote id serves as the user name for the space membership checks; an unknown identity
    // gives null.
    return identity == null ? null : identity.getRemoteId();
  }
}
