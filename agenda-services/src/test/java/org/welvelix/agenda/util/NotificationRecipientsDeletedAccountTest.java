/*
 * Checks that the recipient lists built by NotificationUtils leave out attendees whose identity is
 * marked deleted, while the "attendees" parameter still names them. setUp registers three
 * identities on a mocked IdentityManager, each keyed by the string form of its numeric id. Each
 * profile's full name equals its remote id, so displayed names and recipient ids can be compared
 * as the same strings. Each test builds a fresh NotificationInfo, passes attendees or raw ids
 * pointing at those identities, and then reads back either the send-to ids or the "attendees"
 * owner parameter. The guest identity uses provider "GUEST_USER" with an address as its remote id,
 * and it is still expected among the recipients.
 */
package org.welvelix.agenda.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Set;

import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NotificationRecipientsDeletedAccountTest {

  /**
   * Used both as attendee identity ids and, through String.valueOf, as the keys that the mocked
   * IdentityManager answers to; ACTIVE is also passed as the final argument of the event tests.
   */
  private static final long ACTIVE = 1l;
  private static final long DELETED = 2l;
  private static final long GUEST = 3l;

  /**
   * New mocks are made before every test, so stubs never leak between tests; Mockito answers null
   * for any id not registered through identity.
   */
  private IdentityManager identityManager;
  private SpaceService spaceService;

  @BeforeEach
  void setUp() {
    identityManager = mock(IdentityManager.class);
    spaceService = mock(SpaceService.class);

    identity(ACTIVE, "organization", "active", false);
    identity(DELETED, "organization", "gone", true);
    identity(GUEST, "GUEST_USER", "guest@example.org", false);
  }

  /**
   * An attendee whose account is deleted is not a recipient of the event
   * notification.
   */
  @Test
  void deletedAttendeeIsLeftOutOfEventRecipients() {
    NotificationInfo notification = new NotificationInfo();

    NotificationUtils.setNotificationRecipients(identityManager,
                                                notification,
                                                spaceService,
                                                List.of(attendee(ACTIVE),
                                                        attendee(DELETED),
                                                        attendee(GUEST)),
                                                new Event(),
                                                "ADDED",
                                                ACTIVE);

    // Set.copyOf makes the check ignore order; the expected set holds the remote ids of ACTIVE and
    // GUEST, and "gone" is absent.
    assertEquals(Set.of("active", "guest@example.org"), Set.copyOf(notification.getSendToUserIds()));
  }

  /**
   * The deleted attendee keeps its line in <tt>attendees</tt>: the notification
   * lists the attendees of the event, not only those who will receive it.
   */
  @Test
  void deletedAttendeeStaysInEventAttendeesLine() {
    NotificationInfo notification = new NotificationInfo();

    NotificationUtils.setNotificationRecipients(identityManager,
                                                notification,
                                                spaceService,
                                                List.of(attendee(ACTIVE),
                                                        attendee(DELETED),
                                                        attendee(GUEST)),
                                                new Event(),
                                                "ADDED",
                                                ACTIVE);

    String attendees = notification.getValueOwnerParameter("attendees");
    assertEquals(Set.of("active", "gone", "guest@example.org"), Set.of(attendees.split(", ")));
  }

  /**
   * An event all of whose attendees are deleted has no recipient.
   */
  @Test
  void deletedAttendeeAloneYieldsNoEventRecipient() {
    NotificationInfo notification = new NotificationInfo();

    NotificationUtils.setNotificationRecipients(identityManager,
                                                notification,
                                                spaceService,
                                                List.of(attendee(DELETED)),
                                                new Event(),
                                                "ADDED",
                                                ACTIVE);

    // With only DELETED attending, the list is expected to exist and be empty; a null list would
    // make isEmpty throw.
    assertTrue(notification.getSendToUserIds().isEmpty());
  }

  /**
   * A receiver whose account is deleted is left out of the reminder
   * recipients.
   */
  @Test
  void deletedReceiverIsLeftOutOfReminderRecipients() {
    NotificationInfo notification = new NotificationInfo();

    // Reminders take raw identity ids in a Long array instead of attendee objects.
    NotificationUtils.setEventReminderNotificationRecipients(identityManager,
                                                             notification,
                                                             new Long[] { ACTIVE, DELETED });

    // List equality checks both order and count, so exactly one entry, "active", is expected.
    assertEquals(List.of("active"), notification.getSendToUserIds());
  }

  /**
   * Builds a real Identity but mocks its Profile, so the only profile value answered is the full
   * name, which is set to remoteId.
   */
  private void identity(long id, String providerId, String remoteId, boolean deleted) {
    Identity identity = new Identity(String.valueOf(id));
    identity.setProviderId(providerId);
    identity.setRemoteId(remoteId);
    identity.setDeleted(deleted);

    Profile profile = mock(Profile.class);
    when(profile.getFullName()).thenReturn(remoteId);
    identity.setProfile(profile);

    // The stub is keyed by the string id, which matches the Identity constructor argument.
    when(identityManager.getIdentity(String.valueOf(id))).thenReturn(identity);
  }

  /**
   * Only the identity id is set; every other attendee field keeps its default.
   */
  private static EventAttendee attendee(long identityId) {
    EventAttendee attendee = new EventAttendee();
    attendee.setIdentityId(identityId);
    return attendee;
  }

}
