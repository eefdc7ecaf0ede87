/*
 * Tests how the resolver maps an agenda event id string to the numeric id of the space that owns
 * the event's calendar, and how it decides whether a user name may edit that event. The resolver
 * is built on four mocked services. setUp wires event 5 to calendar 7 and calendar 7 to owner
 * identity 9, and each test stubs the owner and space lookups it needs. Every failure path checked
 * here yields null from spaceOf or false from canEdit rather than an exception, including
 * unparsable ids, missing records and lookups that throw.
 */
package org.welvelix.agenda.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.service.AgendaCalendarService;
import org.welvelix.agenda.service.AgendaEventService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Domain tests for {@link AgendaEventSpaceScopeResolver}: the space of an
 * agenda event's calendar, and whether someone can edit the agenda event.
 */
class AgendaEventSpaceScopeResolverTest {

  /**
   * Event 5 points at calendar 7, whose owner is identity 9, and only this chain leads to a
   * result, so ids such as 6 or 8 stand for a missing or failing event.
   */
  private static final long     EVENT_ID                                                 = 5L;

  private static final long     CALENDAR_ID                                              = 7L;

  private static final long     OWNER_ID                                                 = 9L;

  private AgendaEventService    agendaEventService;

  private AgendaCalendarService agendaCalendarService;

  private IdentityManager       identityManager;

  private SpaceService          spaceService;

  private AgendaEventSpaceScopeResolver resolver;

  /**
   * Runs before each test, so every test starts from fresh mocks with the
   * event-to-calendar-to-owner chain in place but no owner identity stubbed; an unstubbed Mockito
   * lookup returns null.
   */
  @BeforeEach
  void setUp() {
    agendaEventService = mock(AgendaEventService.class);
    agendaCalendarService = mock(AgendaCalendarService.class);
    identityManager = mock(IdentityManager.class);
    spaceService = mock(SpaceService.class);
    resolver = new AgendaEventSpaceScopeResolver(agendaEventService, agendaCalendarService, identityManager, spaceService);

    Event event = mock(Event.class);
    when(event.getCalendarId()).thenReturn(CALENDAR_ID);
    when(agendaEventService.getEventById(EVENT_ID)).thenReturn(event);

    Calendar calendar = mock(Calendar.class);
    when(calendar.getOwnerId()).thenReturn(OWNER_ID);
    when(agendaCalendarService.getCalendarById(CALENDAR_ID)).thenReturn(calendar);
  }

  @Test
  void nameIsTheOneTheDeclarationsGive() {
    assertEquals("event", resolver.getName());
  }

  @Test
  void spaceOfEventOfSpaceCalendar() {
    // The owner is a live space identity whose remote id is used as the space pretty name, and the
    // space id "12" comes back parsed as the Long 12.
    givenOwner(identity(true, false, "alpha"));
    Space alpha = space("12");
    when(spaceService.getSpaceByPrettyName("alpha")).thenReturn(alpha);

    assertEquals(Long.valueOf(12L), resolver.spaceOf(String.valueOf(EVENT_ID)));
  }

  @Test
  void noSpaceForEventOfPersonalCalendar() {
    givenOwner(identity(false, false, "john"));

    assertNull(resolver.spaceOf(String.valueOf(EVENT_ID)));
    // A non-space owner stops the resolution before any space lookup.
    verifyNoInteractions(spaceService);
  }

  @Test
  void noSpaceWhenOwnerIsGone() {
    // No owner identity is stubbed yet, so the identity lookup returns null.
    assertNull(resolver.spaceOf(String.valueOf(EVENT_ID)));

    // A deleted space identity is treated like a missing one.
    givenOwner(identity(true, true, "alpha"));
    assertNull(resolver.spaceOf(String.valueOf(EVENT_ID)));
    verifyNoInteractions(spaceService);
  }

  @Test
  void noSpaceWhenSpaceIsGone() {
    givenOwner(identity(true, false, "alpha"));
    // getSpaceByPrettyName is unstubbed here and returns null.
    assertNull(resolver.spaceOf(String.valueOf(EVENT_ID)));

    // A space id that does not parse as a number yields null instead of an exception.
    Space withoutNumericId = space("x");
    when(spaceService.getSpaceByPrettyName("alpha")).thenReturn(withoutNumericId);
    assertNull(resolver.spaceOf(String.valueOf(EVENT_ID)));
  }

  @Test
  void noSpaceWhenEventOrCalendarIsMissing() {
    // unknown event, so unknown calendar
    assertNull(resolver.spaceOf("6"));

    // known event, unknown calendar: the calendar is what gives the space
    when(agendaCalendarService.getCalendarById(CALENDAR_ID)).thenReturn(null);
    assertNull(resolver.spaceOf(String.valueOf(EVENT_ID)));
  }

  @Test
  void noSpaceForIdThatIsNotOne() {
    // None of these is a positive number that fits in a long ("99999999999999999999" exceeds
    // Long.MAX_VALUE), and none reaches the event service.
    assertNull(resolver.spaceOf(null));
    assertNull(resolver.spaceOf(""));
    assertNull(resolver.spaceOf("-5"));
    assertNull(resolver.spaceOf("5; drop"));
    assertNull(resolver.spaceOf("99999999999999999999"));
    verifyNoInteractions(agendaEventService);
  }

  @Test
  void noSpaceWhenALookupFails() {
    // Each block makes one later stage throw while the earlier stages succeed, showing that a
    // failure at every step of the chain ends in null; doThrow and doReturn override the setUp
    // stubs for any id.
    doThrow(new IllegalStateException("storage down")).when(agendaEventService).getEventById(anyLong());
    assertNull(resolver.spaceOf(String.valueOf(EVENT_ID)));

    // An unstubbed Event mock reports calendar id 0, which anyLong still matches.
    doReturn(mock(Event.class)).when(agendaEventService).getEventById(anyLong());
    doThrow(new IllegalStateException("storage down")).when(agendaCalendarService).getCalendarById(anyLong());
    assertNull(resolver.spaceOf(String.valueOf(EVENT_ID)));

    doReturn(mock(Calendar.class)).when(agendaCalendarService).getCalendarById(anyLong());
    doThrow(new IllegalStateException("index down")).when(identityManager).getIdentity(anyLong());
    assertNull(resolver.spaceOf(String.valueOf(EVENT_ID)));

    Identity owner = identity(true, false, "alpha");
    doReturn(owner).when(identityManager).getIdentity(anyLong());
    doThrow(new IllegalStateException("index down")).when(spaceService).getSpaceByPrettyName("alpha");
    assertNull(resolver.spaceOf(String.valueOf(EVENT_ID)));
  }

  @Test
  void canEditIsTheAgendasOwnRuleForThePerson() {
    // Calling the stub here returns the same Event instance the resolver will receive, so the
    // canUpdateEvent stubs below match it.
    org.welvelix.agenda.model.Event event = agendaEventService.getEventById(EVENT_ID);

    Identity paul = person("42", true, false);
    Identity rita = person("43", true, false);
    when(identityManager.getOrCreateUserIdentity("paul")).thenReturn(paul);
    when(identityManager.getOrCreateUserIdentity("rita")).thenReturn(rita);
    Identity gone = person("44", true, true);
    Identity off = person("45", false, false);
    when(identityManager.getOrCreateUserIdentity("gone")).thenReturn(gone);
    when(identityManager.getOrCreateUserIdentity("off")).thenReturn(off);

    // The identity id string "42" has to reach the agenda check as 42L; 44 and 45 are granted too,
    // showing that deleted and disabled identities are refused apart from the agenda rule.
    when(agendaEventService.canUpdateEvent(event, 42L)).thenReturn(true);
    when(agendaEventService.canUpdateEvent(event, 44L)).thenReturn(true);
    when(agendaEventService.canUpdateEvent(event, 45L)).thenReturn(true);
    assertTrue(resolver.canEdit(String.valueOf(EVENT_ID), "paul"));
    // Id 43 is unstubbed, so canUpdateEvent returns false.
    assertFalse(resolver.canEdit(String.valueOf(EVENT_ID), "rita"));
    assertFalse(resolver.canEdit(String.valueOf(EVENT_ID), "gone"), "a deleted person");
    assertFalse(resolver.canEdit(String.valueOf(EVENT_ID), "off"), "a disabled person");
    // getOrCreateUserIdentity is unstubbed for "nobody" and returns null.
    assertFalse(resolver.canEdit(String.valueOf(EVENT_ID), "nobody"), "no identity");
    assertFalse(resolver.canEdit("6", "paul"), "a missing event");
    assertFalse(resolver.canEdit("x5", "paul"));
    // A blank user name is refused.
    assertFalse(resolver.canEdit(String.valueOf(EVENT_ID), " "));

    // Only event 8 throws while the other ids keep their stubs, and canEdit turns the exception
    // into false.
    doThrow(new IllegalStateException("boom")).when(agendaEventService).getEventById(8L);
    assertFalse(resolver.canEdit("8", "paul"), "a failing lookup");
  }

  /**
   * Builds a user identity with a string id and its enabled and deleted flags, as read by canEdit.
   */
  private static Identity person(String id, boolean enabled, boolean deleted) {
    Identity i = mock(Identity.class);
    when(i.getId()).thenReturn(id);
    when(i.isEnable()).thenReturn(enabled);
    when(i.isDeleted()).thenReturn(deleted);
    return i;
  }

  /**
   * Stubs the lookup of calendar owner 9, which spaceOf follows from the calendar.
   */
  private void givenOwner(Identity owner) {
    when(identityManager.getIdentity(OWNER_ID)).thenReturn(owner);
  }

  /**
   * Builds an owner identity for spaceOf: whether it is a space, whether it is deleted, and the
   * remote id used as the space pretty name.
   */
  private static Identity identity(boolean isSpace, boolean isDeleted, String remoteId) {
    Identity identity = mock(Identity.class);
    when(identity.isSpace()).thenReturn(isSpace);
    when(identity.isDeleted()).thenReturn(isDeleted);
    when(identity.getRemoteId()).thenReturn(remoteId);
    return identity;
  }

  /**
   * Builds a space with a string id, so tests can supply both numeric and non-numeric ids.
   */
  private static Space space(String id) {
    Space space = mock(Space.class);
    when(space.getId()).thenReturn(id);
    return space;
  }
}
