/*
 * Tests a resolver that turns a date poll entry id, given as a string, into a space id and an edit
 * right. It loads the entry through the date poll service in UTC and hands the entry's event id,
 * as a string, to the event resolver. Both collaborators are mocks, so each test stubs only the
 * lookups it needs, and any id left unstubbed reads back as null.
 */
package org.welvelix.agenda.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.time.ZoneOffset;

import org.welvelix.agenda.model.EventDateOption;
import org.welvelix.agenda.service.AgendaEventDatePollService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * The resolver of the date poll entries finds a date's event through the date poll API and gives the
 * space scope of that event.
 */
class AgendaEventDateOptionSpaceScopeResolverTest {

  private AgendaEventDatePollService             datePollService;

  private AgendaEventSpaceScopeResolver          eventResolver;

  private AgendaEventDateOptionSpaceScopeResolver resolver;

  /**
   * A fresh resolver with fresh mocks for each test keeps stubbings and recorded calls from
   * leaking between tests, which the no-interaction check below relies on.
   */
  @BeforeEach
  void setUp() {
    datePollService = mock(AgendaEventDatePollService.class);
    eventResolver = mock(AgendaEventSpaceScopeResolver.class);
    resolver = new AgendaEventDateOptionSpaceScopeResolver(datePollService, eventResolver);
  }

  @Test
  void isTheNamedResolverOfTheMcpServerProfile() {
    assertEquals("event_date_option", resolver.getName());
    assertEquals("agendaEventDateOptionSpaceScopeResolver",
                 AgendaEventDateOptionSpaceScopeResolver.class.getAnnotation(Service.class).value());
    assertEquals("mcp-server", AgendaEventDateOptionSpaceScopeResolver.class.getAnnotation(Profile.class).value()[0]);
  }

  @Test
  void aDateBelongsToItsEventsSpace() {
    EventDateOption option = new EventDateOption();
    option.setEventId(100l);
    // Entry 7 points at event 100, and the event resolver puts event 100 in space 12, so the date
    // resolves to space 12 through its event.
    when(datePollService.getEventDateOption(7l, ZoneOffset.UTC)).thenReturn(option);
    when(eventResolver.spaceOf("100")).thenReturn(12l);

    assertEquals(Long.valueOf(12l), resolver.spaceOf("7"));
  }

  @Test
  void aDateCanBeConfirmedForWhoCouldEditItsEvent() {
    EventDateOption option = new EventDateOption();
    option.setEventId(100l);
    when(datePollService.getEventDateOption(7l, ZoneOffset.UTC)).thenReturn(option);
    // The edit right is taken from the event, so paul may confirm the date and rita may not.
    when(eventResolver.canEdit("100", "paul")).thenReturn(true);
    when(eventResolver.canEdit("100", "rita")).thenReturn(false);
    // Id 8 is left unstubbed, so the mock returns null for it, and id 9 throws; both must give
    // false instead of an exception, as must the non-numeric id.
    when(datePollService.getEventDateOption(9l, ZoneOffset.UTC)).thenThrow(new IllegalStateException("boom"));

    assertEquals(Boolean.TRUE, resolver.canEdit("7", "paul"));
    assertEquals(Boolean.FALSE, resolver.canEdit("7", "rita"));
    assertEquals(Boolean.FALSE, resolver.canEdit("8", "paul"), "a missing date");
    assertEquals(Boolean.FALSE, resolver.canEdit("9", "paul"), "a failing lookup");
    assertEquals(Boolean.FALSE, resolver.canEdit("x", "paul"));
  }

  @Test
  void aDateOfNoSpaceOrNoDateBelongsToNoSpace() {
    EventDateOption personal = new EventDateOption();
    personal.setEventId(200l);
    when(datePollService.getEventDateOption(8l, ZoneOffset.UTC)).thenReturn(personal);
    when(eventResolver.spaceOf("200")).thenReturn(null);
    // Entry 8 belongs to event 200, which has no space, and id 9 is unstubbed here; id 10 throws,
    // and each case must give null.
    when(datePollService.getEventDateOption(eq(10l), eq(ZoneOffset.UTC))).thenThrow(new IllegalStateException("down"));

    assertNull(resolver.spaceOf("8"));
    assertNull(resolver.spaceOf("9"));
    assertNull(resolver.spaceOf("10"));
    assertTrue(resolver.spaceOf("x") == null && resolver.spaceOf(null) == null && resolver.spaceOf("-7") == null);
  }

  @Test
  void aNonNumericIdIsNotLookedUp() {
    // Ids that are not positive whole numbers, "0" included, are expected to be refused before
    // either service is called, as the no-interaction check proves.
    resolver.spaceOf("7 OR 1=1");
    resolver.spaceOf("-7");
    resolver.spaceOf("x");
    assertNull(resolver.spaceOf("0"));

    verifyNoInteractions(datePollService, eventResolver);

    // A well-formed id whose entry is not found also resolves to no space.
    when(datePollService.getEventDateOption(anyLong(), eq(ZoneOffset.UTC))).thenReturn(null);
    assertNull(resolver.spaceOf("11"));
  }

}
