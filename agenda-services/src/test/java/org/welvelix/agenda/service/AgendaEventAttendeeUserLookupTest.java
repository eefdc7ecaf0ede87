/*
 * Unit-tests the e-mail-to-user resolution with a mocked user directory, identity manager and
 * profile settings. The service fetches the organization and profile property services through the
 * static container lookup, so setup stubs that lookup and teardown closes it. found() scripts
 * which users a directory query for one exact address returns, and identity() maps a user name to
 * its identity, so each test sets up what the directory lists and checks which identity, if any,
 * comes back, and whether the directory was queried at all.
 */
package org.welvelix.agenda.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Arrays;

import org.welvelix.agenda.storage.AgendaEventAttendeeStorage;
import org.welvelix.agenda.storage.AgendaEventStorage;
import org.welvelix.commons.utils.ListAccess;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.web.security.codec.CodecInitializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * An e-mail address names an attendee only when the directory relates it to one registered user,
 * and a failed resolution may not reveal that address wherever it surfaces.
 */
class AgendaEventAttendeeUserLookupTest {

  /**
   * The registered caller; its identity mock reports false from isExternal by Mockito's default.
   */
  private static final long CALLER_ID = 99L;

  private UserHandler userHandler;

  private IdentityManager identityManager;

  private MockedStatic<ExoContainerContext> container;

  private AgendaEventAttendeeServiceImpl attendeeService;

  @BeforeEach
  void setUp() {
    this.userHandler = mock(UserHandler.class);
    OrganizationService organizationService = mock(OrganizationService.class);
    when(organizationService.getUserHandler()).thenReturn(this.userHandler);

    // An active, visible "email" setting, so no test here is refused for display reasons.
    ProfilePropertySetting emailSetting = new ProfilePropertySetting();
    emailSetting.setId(1L);
    emailSetting.setPropertyName("email");
    emailSetting.setActive(true);
    emailSetting.setVisible(true);
    ProfilePropertyService profilePropertyService = mock(ProfilePropertyService.class);
    when(profilePropertyService.getProfileSettingByName("email")).thenReturn(emailSetting);

    // Static mock of the container lookup; it stays open for the whole test and must be closed in
    // teardown.
    container = mockStatic(ExoContainerContext.class);
    container.when(() -> ExoContainerContext.getService(OrganizationService.class)).thenReturn(organizationService);
    container.when(() -> ExoContainerContext.getService(ProfilePropertyService.class)).thenReturn(profilePropertyService);

    this.identityManager = mock(IdentityManager.class);
    Identity caller = mock(Identity.class);
    when(identityManager.getIdentity(CALLER_ID)).thenReturn(caller);

    this.attendeeService = new AgendaEventAttendeeServiceImpl(mock(AgendaEventAttendeeStorage.class),
                                                              mock(AgendaEventStorage.class),
                                                              mock(AgendaCalendarService.class),
                                                              mock(ListenerService.class),
                                                              identityManager,
                                                              mock(SpaceService.class),
                                                              mock(CodecInitializer.class));
  }

  @AfterEach
  void tearDown() {
    // Closing deregisters the static mock; Mockito refuses a second static mock of the same class
    // on a thread while one is still open, so the next test's setup would fail.
    container.close();
  }

  @Test
  void anAddressTypedInCapitalsResolvesToItsLowerCaseOwner() throws Exception {
    // The mixed-case query is stubbed to list nobody, so the identity can only come from querying
    // the lower-cased address.
    found("Jane.Doe@Example.com");
    found("jane.doe@example.com", user("jane", "jane.doe@example.com"));
    Identity jane = identity("jane", "21");

    assertEquals(jane, attendeeService.getUserIdentityByEmail("Jane.Doe@Example.com", CALLER_ID));
  }

  @Test
  void onlyTheAddressItselfResolvesAmongThoseTheDirectoryFinds() throws Exception {
    // The directory may list more than the exact address: querying "jane@example.com" also lists
    // the account of "jane@example.com.fr". Resolving by sole candidate would invite a stranger.
    found("jane@example.com",
          user("jane2", "jane@example.com.fr"),
          user("jane", "JANE@example.com"));

    // jane2 also has an identity, so picking the wrong user would return a different non-null
    // identity rather than null.
    Identity jane = identity("jane", "22");
    identity("jane2", "23");

    assertEquals(jane, attendeeService.getUserIdentityByEmail("jane@example.com", CALLER_ID));
  }

  @Test
  void twoUsersOfOneAddressResolveToNobody() throws Exception {
    // Two accounts of one address make the address ambiguous and unresolvable.
    found("twin@example.com",
          user("twin1", "Twin@example.com"),
          user("twin2", "twin@Example.com"));
    // Both accounts have identities, so the null below comes from the ambiguity, not from a
    // missing identity.
    identity("twin1", "24");
    identity("twin2", "25");

    assertNull(attendeeService.getUserIdentityByEmail("twin@example.com", CALLER_ID));
  }

  @Test
  void aTextThatIsNotAnAddressOrHoldsAStarIsNeverHandedToTheDirectory() throws Exception {
    // Each text is either not a whole address, such as a bare name, a missing part, a space or a
    // doubled '@', or holds a star.
    for (String text : new String[] { "*", "*@example.com", "jane*@example.com", "jane@example.com*", "jane", "jane@",
                                      "@example.com", "jane doe@example.com", "jane@@example.com" }) {
      assertNull(attendeeService.getUserIdentityByEmail(text, CALLER_ID), text);
    }
    // Not merely resolved to nobody: never asked.
    verify(this.userHandler, never()).findUsersByQuery(any(), any());
  }

  @Test
  void anAddressHoldingAPatternCharacterOfTheDatabaseResolvesByEquality() throws Exception {
    // Valid addresses holding '_', '%' or brackets resolve to their owner by equality.
    found("john_doe@example.com", user("john", "john_doe@example.com"));
    found("50%off@example.com", user("promo", "50%off@example.com"));
    found("[team]@example.com", user("team", "[team]@example.com"));

    Identity john = identity("john", "31");
    Identity promo = identity("promo", "32");
    Identity team = identity("team", "33");

    // Each lookup gets its owner only if the directory was asked for exactly that address, since
    // found() matches the query's e-mail by equality.
    assertEquals(john, attendeeService.getUserIdentityByEmail("john_doe@example.com", CALLER_ID));
    assertEquals(promo, attendeeService.getUserIdentityByEmail("50%off@example.com", CALLER_ID));
    assertEquals(team, attendeeService.getUserIdentityByEmail("[team]@example.com", CALLER_ID));

    // No directory query carries a '*' pattern.
    verify(this.userHandler, never()).findUsersByQuery(argThat(given -> given != null && given.getEmail() != null
        && given.getEmail().contains("*")),
                                                       any());
  }

  @Test
  void anAddressTheDirectoryCannotReadIsRefusedUnchecked() throws Exception {
    // The directory's failure message holds the address: the unchecked refusal must neither
    // repeat it nor carry the failure as its cause.
    when(userHandler.findUsersByQuery(any(), any())).thenThrow(new Exception("Cannot find user by unique attribute: attrValue=jane@example.com"));

    IllegalStateException refusal = assertThrows(IllegalStateException.class,
                                                 () -> attendeeService.getUserIdentityByEmail("jane@example.com", CALLER_ID));

    // No cause is attached, so the directory's message with the address cannot surface through the
    // cause chain.
    assertNull(refusal.getCause());
    // The message is also passed as the failure text, showing what leaked if this fails.
    assertFalse(refusal.getMessage().contains("jane"), refusal.getMessage());
  }

  @Test
  void anExternalCallerIsToldNoOwner() throws Exception {
    found("jane@example.com", user("jane", "jane@example.com"));
    Identity jane = identity("jane", "24");

    // An external caller, or a caller with no identity, gets no owner.
    Identity external = mock(Identity.class);
    when(external.isExternal()).thenReturn(true);
    // Caller 98 is external; 97 is unstubbed, so the identity manager mock returns null for it.
    when(identityManager.getIdentity(98L)).thenReturn(external);

    assertNull(attendeeService.getUserIdentityByEmail("jane@example.com", 98L));
    assertNull(attendeeService.getUserIdentityByEmail("jane@example.com", 97L));
    // Denied before the address reaches the directory.
    verify(this.userHandler, never()).findUsersByQuery(any(), any());

    // And the same question still resolves for a registered caller.
    assertEquals(jane, attendeeService.getUserIdentityByEmail("jane@example.com", CALLER_ID));
  }

  /**
   * Answer a directory lookup of enabled users by exactly this e-mail with these users.
   */
  private void found(String queried, User... users) throws Exception {
    ListAccess<User> listAccess = mock(ListAccess.class);
    when(listAccess.getSize()).thenReturn(users.length);
    // load(0, n) answers with Arrays.copyOf, so with two users a request for 2 returns both, while
    // a request for 10 returns them followed by 8 nulls; any other start offset is unstubbed and
    // yields null.
    when(listAccess.load(eq(0), anyInt())).thenAnswer(invocation -> Arrays.copyOf(users, invocation.<Integer> getArgument(1)));

    // Matches only a query whose e-mail equals the given text exactly, together with the ENABLED
    // status; any other query returns null from the unstubbed mock.
    when(userHandler.findUsersByQuery(argThat(given -> given != null && queried.equals(given.getEmail())),
                                      eq(UserStatus.ENABLED)))
                                                              .thenReturn(listAccess);
  }

  /**
   * A directory user exposing only a name and an e-mail.
   */
  private static User user(String username, String email) {
    User user = mock(User.class);
    when(user.getUserName()).thenReturn(username);
    when(user.getEmail()).thenReturn(email);
    return user;
  }

  /**
   * Makes the identity manager answer this user name with a new identity mock carrying the given
   * id; mocks compare equal only to themselves, so assertions check the exact identity returned.
   */
  private Identity identity(String username, String id) {
    Identity identity = mock(Identity.class);
    when(identity.getId()).thenReturn(id);
    when(identityManager.getOrCreateUserIdentity(username)).thenReturn(identity);
    return identity;
  }

}
