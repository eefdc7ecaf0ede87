/*
 * Runs the attendee e-mail lookup and the event REST endpoints against the real services of the
 * test container, acting as testuser1. Setup makes sure an "email" profile property setting exists
 * and is active and visible, recording the flags it had; teardown undoes each change a test
 * flagged through the hidden and disabled fields, then deletes the setting if setup created it or
 * restores its flags otherwise. Tests cover case and whitespace in the typed address, unknown,
 * blank, truncated and patterned text, the platform and the user hiding the address, disabled
 * users, and both saving paths turning a typed guest address into its user.
 */
package org.welvelix.agenda.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.net.URI;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.rest.AgendaEventRest;
import org.welvelix.agenda.rest.model.EventAttendeeEntity;
import org.welvelix.agenda.rest.model.EventEntity;
import org.welvelix.agenda.util.RestUtils;
import org.welvelix.container.PortalContainer;
import org.welvelix.portal.config.UserPortalConfigService;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.rest.ApplicationContext;
import org.welvelix.services.rest.impl.ApplicationContextImpl;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.rest.entity.IdentityEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Resolving attendee e-mail addresses typed by a client to the platform users owning them.
 */
public class AgendaEventAttendeeUserByEmailTest extends BaseAgendaEventTest {

  private ProfilePropertyService profilePropertyService;

  /**
   * Id of the "email" setting, used by every later read, update, hide or delete of it.
   */
  private long                   emailSettingId;

  /**
   * True only when setup created the setting, so teardown deletes it instead of restoring flags.
   */
  private boolean                emailSettingCreated;

  /**
   * Active and visible flags of the setting as found before setup forced both to true; teardown
   * writes them back.
   */
  private boolean                storedActive;

  private boolean                storedVisible;

  /**
   * Set once a test hides testuser2's address, so teardown shows it again.
   */
  private boolean                hidden;

  /**
   * Set once a test disables testuser3, so teardown enables that account again.
   */
  private boolean                disabled;

  @Before
  public void displayTheEmail() throws Exception {
    // A request context for the REST calls, running as testuser1.
    ConversationState.setCurrent(new ConversationState(new Identity(this.testuser1Identity.getRemoteId())));
    ApplicationContext applicationContext = mock(ApplicationContext.class);
    // The REST layer gets an empty, modifiable property map and a fixed base URI.
    when(applicationContext.getProperties()).thenReturn(new HashMap<>());
    when(applicationContext.getBaseUri()).thenReturn(URI.create("http://localhost:8080/portal/rest"));
    ApplicationContextImpl.setCurrent(applicationContext);

    this.profilePropertyService = container.getComponentInstanceOfType(ProfilePropertyService.class);
    ProfilePropertySetting emailSetting = profilePropertyService.getProfileSettingByName("email");
    if (emailSetting == null) {
      // Create the e-mail setting when the deployment has none; it is deleted afterwards.
      emailSetting = new ProfilePropertySetting();
      emailSetting.setPropertyName("email");
      emailSetting.setPropertyType("text");
      emailSetting.setEditable(true);
      emailSetting.setHiddenbale(true);
      emailSetting.setActive(true);
      emailSetting.setVisible(true);
      emailSetting = profilePropertyService.createPropertySetting(emailSetting);
      this.emailSettingCreated = true;
    }
    // The flags are read here, before displayEmail overwrites them, so teardown can restore the
    // originals.
    this.emailSettingId = emailSetting.getId();
    this.storedActive = emailSetting.isActive();
    this.storedVisible = emailSetting.isVisible();
    displayEmail(true, true);
  }

  @After
  public void restoreTheEmail() throws Exception {
    // The request and conversation contexts are cleared first so they don't carry over into other
    // tests.
    ApplicationContextImpl.setCurrent(null);
    ConversationState.setCurrent(null);
    if (this.hidden) {
      // Shows the address again for testuser2's identity id, undoing hidePropertySetting.
      this.profilePropertyService.showPropertySetting(Long.parseLong(testuser2Identity.getId()), this.emailSettingId);
      this.hidden = false;
    }
    if (this.disabled) {
      container.getComponentInstanceOfType(OrganizationService.class).getUserHandler().setEnabled("testuser3", true, true);
      this.disabled = false;
    }
    if (this.emailSettingCreated) {
      this.profilePropertyService.deleteProfilePropertySetting(this.emailSettingId);
      this.emailSettingCreated = false;
    } else {
      // Restore the flags the existing setting had before the test.
      displayEmail(this.storedActive, this.storedVisible);
    }
  }

  @Test
  public void anAddressResolvesToItsUserIgnoringCase() {
    String email = emailOf(testuser2Identity);
    org.welvelix.social.core.identity.model.Identity user = agendaEventAttendeeService.getUserIdentityByEmail(email,
                                                                                                                  callerId());
    // Comparing ids through a null check makes a failed lookup fail the assertion rather than
    // throw a NullPointerException.
    assertEquals(testuser2Identity.getId(), user == null ? null : user.getId());
    // Leading and trailing spaces plus upper case still resolve to the same user.
    user = agendaEventAttendeeService.getUserIdentityByEmail("  " + email.toUpperCase() + " ", callerId());
    assertEquals(testuser2Identity.getId(), user == null ? null : user.getId());
  }

  @Test
  public void anAddressOfNoUserResolvesToNobody() {
    assertNull(agendaEventAttendeeService.getUserIdentityByEmail("nobody.here@outside.example.org", callerId()));
    // Blank and null inputs resolve to nobody instead of failing.
    assertNull(agendaEventAttendeeService.getUserIdentityByEmail(" ", callerId()));
    assertNull(agendaEventAttendeeService.getUserIdentityByEmail(null, callerId()));
  }

  @Test
  public void theBeginningOfAnAddressResolvesToNobody() {
    String email = emailOf(testuser2Identity);
    // Dropping the last character matches nobody: the input is a complete address, compared
    // entirely, never a pattern completed on the fly.
    assertNull(agendaEventAttendeeService.getUserIdentityByEmail(email.substring(0, email.length() - 1), callerId()));
  }

  @Test
  public void aPatternResolvesToNobody() {
    String email = emailOf(testuser2Identity);
    // The first character is replaced by a star, so a lookup treating '*' as a wildcard would find
    // testuser2.
    assertNull(agendaEventAttendeeService.getUserIdentityByEmail("*" + email.substring(1), callerId()));
  }

  @Test
  public void anAddressThePlatformKeepsPrivateResolvesToNobody() {
    String email = emailOf(testuser2Identity);

    // Active but not visible: the address is hidden platform-wide.
    displayEmail(true, false);

    assertNull("the platform displays no e-mail address", agendaEventAttendeeService.getUserIdentityByEmail(email, callerId()));

    // Visible but inactive.
    displayEmail(false, true);

    assertNull("the e-mail property is not active", agendaEventAttendeeService.getUserIdentityByEmail(email, callerId()));

    // Both flags are restored so the last check isolates the per-user hiding.
    displayEmail(true, true);

    profilePropertyService.hidePropertySetting(Long.parseLong(testuser2Identity.getId()), this.emailSettingId);
    // Flagged right after hiding so teardown shows the address again even when an assertion below
    // fails.
    this.hidden = true;

    assertNull("the user hid their e-mail address", agendaEventAttendeeService.getUserIdentityByEmail(email, callerId()));
  }

  @Test
  public void anAddressOfADisabledUserResolvesToNobody() throws Exception {
    String email = emailOf(testuser3Identity);

    org.welvelix.social.core.identity.model.Identity user = agendaEventAttendeeService.getUserIdentityByEmail(email,
                                                                                                                  callerId());
    // The address resolves while the account is enabled, so the later null comes only from
    // disabling it.
    assertEquals(testuser3Identity.getId(), user == null ? null : user.getId());

    container.getComponentInstanceOfType(OrganizationService.class).getUserHandler().setEnabled("testuser3", false, true);
    this.disabled = true;

    assertNull(agendaEventAttendeeService.getUserIdentityByEmail(email, callerId()));
  }

  @Test
  public void aFullSaveOfAnOpenEventInvitesAnAddressTypedAsItsUser() throws Exception {
    long eventId = createEvent(openSpaceEvent(), id(testuser1Identity)).getId();
    EventEntity toSave = entityOf(eventId);
    // The entity may carry no attendee list, so a fresh modifiable list is built either way before
    // adding.
    List<EventAttendeeEntity> attendees = toSave.getAttendees() == null ? new ArrayList<>()
                                                                        : new ArrayList<>(toSave.getAttendees());
    // testuser4 is added only as a typed guest address, not as an identity.
    attendees.add(typed(emailOf(testuser4Identity)));
    toSave.setAttendees(attendees);

    Response response = eventRest().updateEvent(toSave, "UTC", false);
    assertEquals(200, response.getStatus());

    // Passes only if the save stored testuser4's own identity as an attendee of the event.
    assertTrue(agendaEventAttendeeService.isEventAttendee(eventId, id(testuser4Identity)));
  }

  @Test
  public void anOpenEventCreatedWithAnAddressTypedInvitesItsUser() throws Exception {
    // The entity to create is built from an existing event, with its id cleared.
    EventEntity toCreate = entityOf(createEvent(openSpaceEvent(), id(testuser1Identity)).getId());
    toCreate.setId(0);
    toCreate.setAttendees(new ArrayList<>(List.of(typed(emailOf(testuser4Identity)))));

    Response response = eventRest().createEvent("UTC", false, toCreate);
    assertEquals(200, response.getStatus());
    // The created event comes back as the response entity, which holds the new id.
    long createdId = ((EventEntity) response.getEntity()).getId();

    assertTrue(agendaEventAttendeeService.isEventAttendee(createdId, id(testuser4Identity)));
  }

  /**
   * Identity ids are numeric strings; testuser1 is the caller of every lookup here.
   */
  private long callerId() {
    return Long.parseLong(testuser1Identity.getId());
  }

  /**
   * Builds the REST resource over the container's real agenda services, with only the portal
   * configuration service and the portal container mocked.
   */
  private AgendaEventRest eventRest() {
    return new AgendaEventRest(identityManager,
                               mock(UserPortalConfigService.class),
                               agendaCalendarService,
                               agendaEventService,
                               agendaEventConferenceService,
                               agendaRemoteEventService,
                               agendaEventDatePollService,
                               agendaEventReminderService,
                               agendaEventAttendeeService,
                               mock(PortalContainer.class));
  }

  /**
   * An open event on the space calendar without recurrence, starting 60 days ahead on the hour and
   * lasting one hour.
   */
  private Event openSpaceEvent() {
    ZonedDateTime start = ZonedDateTime.now().plusDays(60).withNano(0).withSecond(0).withMinute(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setCalendarId(spaceCalendar.getId());
    event.setRecurrence(null);
    event.setOpen(true);
    return event;
  }

  /**
   * Reads the stored event back as its REST entity in UTC, the shape both saving tests send back.
   */
  private EventEntity entityOf(long eventId) {
    return RestUtils.getEventEntity(identityManager,
                                    agendaCalendarService,
                                    agendaEventService,
                                    agendaRemoteEventService,
                                    agendaEventDatePollService,
                                    agendaEventReminderService,
                                    agendaEventConferenceService,
                                    agendaEventAttendeeService,
                                    agendaEventService.getEventById(eventId),
                                    null,
                                    ZoneOffset.UTC,
                                    List.of("all"));
  }

  /**
   * An attendee given only as an address: a GUEST_USER identity whose id and remote id are both
   * the lower-cased address, with attendee id 0 and no response.
   */
  private static EventAttendeeEntity typed(String email) {
    IdentityEntity identity = new IdentityEntity();
    identity.setId(email.toLowerCase());
    identity.setProviderId("GUEST_USER");
    identity.setRemoteId(email.toLowerCase());
    return new EventAttendeeEntity(0, identity, null);
  }

  private static long id(org.welvelix.social.core.identity.model.Identity identity) {
    return Long.parseLong(identity.getId());
  }

  /**
   * Reads the address from a freshly fetched profile, failing the test at once if the fixture user
   * has none, since every check that uses it depends on it.
   */
  private String emailOf(org.welvelix.social.core.identity.model.Identity identity) {
    String email = this.identityManager.getIdentity(identity.getId()).getProfile().getEmail();
    assertTrue("the test user has an e-mail address", StringUtils.isNotBlank(email));
    return email;
  }

  /**
   * Reloads the setting by id, sets both flags and saves it, so each call fully replaces the
   * previous state.
   */
  private void displayEmail(boolean active, boolean visible) {
    ProfilePropertySetting emailSetting = this.profilePropertyService.getProfileSettingById(this.emailSettingId);
    emailSetting.setActive(active);
    emailSetting.setVisible(visible);
    this.profilePropertyService.updatePropertySetting(emailSetting);
  }

}
