package org.welvelix.agenda.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import java.util.List;

import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.storage.AgendaEventAttendeeStorage;
import org.welvelix.agenda.storage.AgendaEventStorage;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.web.security.codec.CodecInitializer;
import org.junit.jupiter.api.Test;

class AgendaEventPromotionGoneRowTest {

  @Test
  void aPoolWhoseRowIsGoneGivesNoSeat() {
    AgendaEventAttendeeStorage attendeeStorage = mock(AgendaEventAttendeeStorage.class);
    AgendaEventStorage eventStorage = mock(AgendaEventStorage.class);
    long eventId = 12L;
    // The pool holds one waiting attendee, so the missing event is the only thing that prevents a
    // promotion.
    when(attendeeStorage.getWaitingAttendees(eventId)).thenReturn(List.of(new EventAttendee()));
    // A null event stands for the event row being gone.
    when(eventStorage.getEventById(eventId)).thenReturn(null);

    AgendaEventAttendeeServiceImpl attendeeService = new AgendaEventAttendeeServiceImpl(attendeeStorage,
                                                                                        eventStorage,
                                                                                        mock(AgendaCalendarService.class),
                                                                                        mock(ListenerService.class),
                                                                                        mock(IdentityManager.class),
                                                                                        mock(SpaceService.class),
                                                                                        mock(CodecInitializer.class));

    // The event no longer exists, so no waiting attendee gets promoted
    assertDoesNotThrow(() -> attendeeService.promoteWaitingAttendees(eventId));

    verify(attendeeStorage).getWaitingAttendees(eventId);
    // Reading the pool must be the only storage call, which shows that no attendee was updated or
    // promoted.
    verifyNoMoreInteractions(attendeeStorage);
  }

}
