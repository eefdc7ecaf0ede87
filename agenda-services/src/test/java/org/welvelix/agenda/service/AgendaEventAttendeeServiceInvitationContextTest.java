/*
 * Checks that sending invitations puts the attendee list into a freshly cloned notification
 * context, and adds the already-invited names only when the four-argument overload receives them.
 * The static clone factory is mocked to hand out two contexts in turn, one per send call, so each
 * call's appends can be verified on its own mock after the static mock is closed.
 */
package org.welvelix.agenda.service;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Set;

import org.welvelix.agenda.constant.AgendaEventModificationType;
import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.model.AgendaEventModification;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.util.NotificationUtils;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.notification.impl.NotificationContextImpl;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * Checks which arguments the invitation notifications carry, with the notification contexts
 * mocked.
 */
class AgendaEventAttendeeServiceInvitationContextTest {

  @Test
  void theAlreadyInvitedUsersTravelWithTheInvitation() {
    // Every collaborator is null, so the test relies on both sendInvitations calls reaching none
    // of them on this path.
    AgendaEventAttendeeServiceImpl service = new AgendaEventAttendeeServiceImpl(null,
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                null);
    Event event = new Event();
    event.setId(42L);

    List<EventAttendee> invited = List.of(new EventAttendee(0, 300L, EventAttendeeResponse.NEEDS_ACTION));
    AgendaEventModification modification = new AgendaEventModification(event.getId(), 5L, 7L);
    modification.addModificationType(AgendaEventModificationType.ADDED);

    NotificationContext ctx = mock(NotificationContext.class);
    // append is stubbed to return the same mock, so chained append calls keep working instead of
    // hitting null, and every call lands on this one mock.
    when(ctx.append(any(), any())).thenReturn(ctx);

    NotificationContext plainCtx = mock(NotificationContext.class);
    when(plainCtx.append(any(), any())).thenReturn(plainCtx);

    // Each send call gets its own cloned context: the first one, then the plain one.
    try (MockedStatic<NotificationContextImpl> contexts = mockStatic(NotificationContextImpl.class)) {
      // Consecutive answers: the first cloneInstance call gets ctx, the second gets plainCtx, and
      // any later call gets plainCtx again; a send call that cloned twice would throw the
      // verifications below off.
      contexts.when(NotificationContextImpl::cloneInstance).thenReturn(ctx, plainCtx);

      service.sendInvitations(event, invited, Set.of("mary"), modification);
      service.sendInvitations(event, invited, modification);
    }

    verify(ctx).append(NotificationUtils.EVENT_ATTENDEE, invited);
    verify(ctx).append(NotificationUtils.EVENT_ALREADY_INVITED, Set.of("mary"));
    verify(plainCtx).append(NotificationUtils.EVENT_ATTENDEE, invited);
    // The overload without the set must not append that key at all, not even with an empty value.
    verify(plainCtx, never()).append(eq(NotificationUtils.EVENT_ALREADY_INVITED), any());
  }

}
