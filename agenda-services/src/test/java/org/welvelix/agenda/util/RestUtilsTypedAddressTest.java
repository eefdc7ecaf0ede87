/*
 * Exercises RestUtils.resolveTypedAddresses, which works in place on a list of attendee entities.
 * A typed guest address that the attendee service maps to a platform user becomes that user,
 * duplicates collapse to a single entry, and a failing lookup propagates to the caller. setUp
 * stubs the attendee service so that ADDRESS, looked up with CALLER_ID, returns a mocked identity
 * with id "11", provider "organization" and remote id "jane". Mockito answers null for any other
 * address, and the tests treat that as an unrecognised address. Each test reads its result from
 * the same list it passed in, so list builds a modifiable ArrayList.
 */
package org.welvelix.agenda.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.agenda.rest.model.EventAttendeeEntity;
import org.welvelix.agenda.service.AgendaEventAttendeeService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.rest.entity.IdentityEntity;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RestUtilsTypedAddressTest {

  private static final String ADDRESS = "Jane.Doe@Example.com";

  /**
   * Part of the stub key, so a lookup made with any other caller id would get null.
   */
  private static final long CALLER_ID = 3l;

  private IdentityManager identityManager;
  private AgendaEventAttendeeService attendeeService;

  @BeforeEach
  void setUp() {
    identityManager = mock(IdentityManager.class);
    attendeeService = mock(AgendaEventAttendeeService.class);

    Identity jane = mock(Identity.class);
    when(jane.getId()).thenReturn("11");
    when(jane.getProviderId()).thenReturn("organization");
    when(jane.getRemoteId()).thenReturn("jane");
    // The stub answers only the exact mixed-case ADDRESS string.
    when(attendeeService.getUserIdentityByEmail(ADDRESS, CALLER_ID)).thenReturn(jane);
  }

  /**
   * An address the directory cannot check fails the write instead of being
   * kept as a guest.
   */
  @Test
  void anAddressTheDirectoryCannotCheckFailsTheWrite() {
    // The lookup for john throws, and the test expects that same exception type to escape rather
    // than the entry being kept as a guest.
    when(attendeeService.getUserIdentityByEmail("john@example.com", 3l)).thenThrow(new IllegalStateException("directory down"));
    List<EventAttendeeEntity> attendees = list(attendee("john@example.com", "GUEST_USER", "john@example.com"));

    assertThrows(IllegalStateException.class,
                 () -> RestUtils.resolveTypedAddresses(attendees, identityManager, attendeeService, CALLER_ID));
  }

  /**
   * An address typed as a guest that the platform recognises becomes the
   * attendee of the matching user account.
   */
  @Test
  void anAddressTypedThatThePlatformRecognisesIsItsUser() {
    // The id is lower-cased while the remote id keeps the original ADDRESS spelling.
    List<EventAttendeeEntity> attendees = list(attendee(ADDRESS.toLowerCase(), "GUEST_USER", ADDRESS));

    RestUtils.resolveTypedAddresses(attendees, identityManager, attendeeService, CALLER_ID);

    assertEquals(1, attendees.size());
    IdentityEntity identity = attendees.get(0).getIdentity();
    assertEquals("11", identity.getId());
    assertEquals("organization", identity.getProviderId());
    assertEquals("jane", identity.getRemoteId());
  }

  /**
   * A guest sent back with the identifier of an existing identity stays a
   * guest.
   */
  @Test
  void aGuestReadBackFromTheServerStaysAGuest() {
    // Identity "9" exists in the IdentityManager, yet its provider and remote id are expected to
    // stay unchanged.
    Identity guest = mock(Identity.class);
    when(identityManager.getIdentity("9")).thenReturn(guest);
    List<EventAttendeeEntity> attendees = list(attendee("9", "GUEST_USER", ADDRESS));

    RestUtils.resolveTypedAddresses(attendees, identityManager, attendeeService, CALLER_ID);

    IdentityEntity identity = attendees.get(0).getIdentity();
    assertEquals("9", identity.getId());
    assertEquals("GUEST_USER", identity.getProviderId());
    assertEquals(ADDRESS, identity.getRemoteId());
  }

  /**
   * An address the platform does not recognise stays a guest.
   */
  @Test
  void anAddressThePlatformDoesNotRecogniseStaysAGuest() {
    // A null id and an address with no stub, so the attendee service mock returns null for it.
    List<EventAttendeeEntity> attendees = list(attendee(null, "GUEST_USER", "someone@outside.org"));

    RestUtils.resolveTypedAddresses(attendees, identityManager, attendeeService, CALLER_ID);

    assertEquals("GUEST_USER", attendees.get(0).getIdentity().getProviderId());
    assertEquals("someone@outside.org", attendees.get(0).getIdentity().getRemoteId());
  }

  /**
   * A user picked in the list and also typed by address is invited once.
   */
  @Test
  void aUserPickedAndTypedIsInvitedOnce() {
    // The picked user is given as "organization:jane"; the typed ADDRESS resolves to the same
    // jane, so one entry remains.
    List<EventAttendeeEntity> attendees = list(attendee("organization:jane", "organization", "jane"),
                                              attendee(ADDRESS, "GUEST_USER", ADDRESS));

    RestUtils.resolveTypedAddresses(attendees, identityManager, attendeeService, CALLER_ID);

    assertEquals(1, attendees.size());
    assertEquals("jane", attendees.get(0).getIdentity().getRemoteId());
  }

  /**
   * The same address typed twice is invited once.
   */
  @Test
  void anAddressTypedTwiceIsInvitedOnce() {
    // Both entries resolve to identity "11", so the second one is dropped.
    List<EventAttendeeEntity> attendees = list(attendee(ADDRESS, "GUEST_USER", ADDRESS),
                                              attendee(ADDRESS, "GUEST_USER", ADDRESS));

    RestUtils.resolveTypedAddresses(attendees, identityManager, attendeeService, CALLER_ID);

    assertEquals(1, attendees.size());
    assertEquals("11", attendees.get(0).getIdentity().getId());
  }

  /**
   * A user given by its identifier alone is not invited a second time by an
   * address naming the same account.
   */
  @Test
  void aUserGivenByItsIdAloneIsNotInvitedTwice() {
    // Only the id "11" is given, with no provider or remote id; it matches the getId of the jane
    // mock.
    List<EventAttendeeEntity> attendees = list(attendee("11", null, null),
                                              attendee(ADDRESS, "GUEST_USER", ADDRESS));

    RestUtils.resolveTypedAddresses(attendees, identityManager, attendeeService, CALLER_ID);

    assertEquals(1, attendees.size());
    assertEquals("11", attendees.get(0).getIdentity().getId());
  }

  /**
   * List.of is immutable and rejects null elements; copying it into an ArrayList lets the method
   * remove entries.
   */
  private static List<EventAttendeeEntity> list(EventAttendeeEntity... attendees) {
    return new ArrayList<>(List.of(attendees));
  }

  private static EventAttendeeEntity attendee(String id, String providerId, String remoteId) {
    IdentityEntity identity = new IdentityEntity();
    identity.setId(id);
    identity.setProviderId(providerId);
    identity.setRemoteId(remoteId);
    // Wraps the identity with attendee id 0 and a null third constructor argument.
    return new EventAttendeeEntity(0l, identity, null);
  }

}
