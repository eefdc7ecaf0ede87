/*
 * Tests that the saved-event listener turns agenda save notifications into analytics statistics,
 * except the new continuation of a split series. setUp builds mocked agenda, calendar and identity
 * services and makes them reachable through a static mock of the container lookup. A static mock
 * of AnalyticsUtils catches each statistic the listener records. Each test builds a modification
 * with one or two types, fires the listener with a named event and then checks the captured
 * operation or that nothing was recorded. The static mocks are opened per test and must be closed
 * in tearDown, or the next test's mockStatic on the same thread fails.
 */
package org.welvelix.agenda.listener.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.meeds.analytics.model.StatisticData;
import io.meeds.analytics.utils.AnalyticsUtils;

import org.welvelix.agenda.constant.AgendaEventModificationType;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.model.AgendaEventModification;
import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.service.AgendaCalendarService;
import org.welvelix.agenda.service.AgendaEventService;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

/**
 * Tests of {@link AgendaSavedEventListener}: verifies which saved events
 * generate a platform analytics statistic.
 */
public class AgendaSavedEventListenerTest {

  /**
   * Event names handed to the listener; the same SPLIT flag is ignored under one name and not the
   * other.
   */
  private static final String CREATED_EVENT  = "exo.agenda.event.created";

  private static final String UPDATED_EVENT  = "exo.agenda.event.updated";

  /**
   * The four ids are distinct, so a lookup made with the wrong kind of id misses its stub and gets
   * null from the mock.
   */
  private static final long   EVENT_ID       = 12l;

  private static final long   CALENDAR_ID    = 3l;

  /**
   * Looked up as a string in setUp, so the identity stub only matches "5".
   */
  private static final long   CALENDAR_OWNER_ID = 5l;

  private static final long   USER_ID        = 7l;

  private MockedStatic<ExoContainerContext> containerContext;

  private MockedStatic<AnalyticsUtils>      analyticsUtils;

  private AgendaEventService                agendaEventService;

  @BeforeEach
  public void setUp() throws Exception { // NOSONAR
    agendaEventService = mock(AgendaEventService.class);
    AgendaCalendarService agendaCalendarService = mock(AgendaCalendarService.class);
    IdentityManager identityManager = mock(IdentityManager.class);

    // Stubbed only for EVENT_ID; getEventById with any other id returns null.
    Event agendaEvent = mock(Event.class);
    when(agendaEvent.getId()).thenReturn(EVENT_ID);
    when(agendaEvent.getCalendarId()).thenReturn(CALENDAR_ID);
    when(agendaEvent.getCreatorId()).thenReturn(USER_ID);
    when(agendaEvent.getModifierId()).thenReturn(USER_ID);
    when(agendaEvent.getStatus()).thenReturn(EventStatus.CONFIRMED);
    when(agendaEventService.getEventById(EVENT_ID)).thenReturn(agendaEvent);

    Calendar calendar = mock(Calendar.class);
    when(calendar.getOwnerId()).thenReturn(CALENDAR_OWNER_ID);
    when(agendaCalendarService.getCalendarById(CALENDAR_ID)).thenReturn(calendar);

    Identity ownerIdentity = mock(Identity.class);
    // Gives the calendar owner a provider id of "organization" for any check the listener makes on
    // the owner's kind.
    when(ownerIdentity.getProviderId()).thenReturn("organization");
    when(identityManager.getIdentity(String.valueOf(CALENDAR_OWNER_ID))).thenReturn(ownerIdentity);

    // While this static mock is open, getService returns the mocks below for these three types and
    // null for any other type.
    containerContext = mockStatic(ExoContainerContext.class);
    containerContext.when(() -> ExoContainerContext.getService(AgendaEventService.class))
                    .thenReturn(agendaEventService);
    containerContext.when(() -> ExoContainerContext.getService(AgendaCalendarService.class))
                    .thenReturn(agendaCalendarService);
    containerContext.when(() -> ExoContainerContext.getService(IdentityManager.class))
                    .thenReturn(identityManager);

    // Left unstubbed, so addStatisticData does nothing and each call is kept for the
    // verifications.
    analyticsUtils = mockStatic(AnalyticsUtils.class);
  }

  @AfterEach
  public void tearDown() {
    // Closing deregisters both static mocks from the current thread; skipping it breaks the next
    // test's setUp.
    analyticsUtils.close();
    containerContext.close();
  }

  @Test
  public void aCreatedEventIsRecordedAsACreation() throws Exception { // NOSONAR
    // Fires the listener directly with the modification as source and null data, as a normal
    // creation.
    new AgendaSavedEventListener().onEvent(new org.welvelix.services.listener.Event(CREATED_EVENT,
                                                                                       modification(AgendaEventModificationType.ADDED),
                                                                                       null));
    assertEquals("eventCreated", recordedOperation());
  }

  @Test
  public void theContinuationOfASplitSeriesIsNotRecorded() throws Exception { // NOSONAR
    // ADDED together with SPLIT marks the event created as the continuation of a split series.
    new AgendaSavedEventListener().onEvent(new org.welvelix.services.listener.Event(CREATED_EVENT,
                                                                                       modification(AgendaEventModificationType.ADDED,
                                                                                                    AgendaEventModificationType.SPLIT),
                                                                                       null));

    analyticsUtils.verify(() -> AnalyticsUtils.addStatisticData(any()), never());
    // The created event must not be reloaded at all.
    verify(agendaEventService, never()).getEventById(anyLong());
  }

  @Test
  public void theShortenedSeriesOfASplitIsRecordedAsAnUpdate() throws Exception { // NOSONAR
    // Stands for the original series after a split: only UPDATED is set, and it must count as an
    // update.
    new AgendaSavedEventListener().onEvent(new org.welvelix.services.listener.Event(UPDATED_EVENT,
                                                                                       modification(AgendaEventModificationType.UPDATED),
                                                                                       null));
    assertEquals("eventUpdated", recordedOperation());
  }

  @Test
  public void anUpdateCarryingTheSplitFlagIsStillRecorded() throws Exception { // NOSONAR
    // SPLIT alone does not suppress recording; the suppression only applies when it comes with a
    // creation.
    new AgendaSavedEventListener().onEvent(new org.welvelix.services.listener.Event(UPDATED_EVENT,
                                                                                       modification(AgendaEventModificationType.UPDATED,
                                                                                                    AgendaEventModificationType.SPLIT),
                                                                                       null));
    assertEquals("eventUpdated", recordedOperation());
  }

  /**
   * Builds a modification for the stubbed event, calendar and user, adding each given type in
   * order.
   */
  private AgendaEventModification modification(AgendaEventModificationType... types) {
    AgendaEventModification modification = new AgendaEventModification(EVENT_ID, CALENDAR_ID, USER_ID);
    for (AgendaEventModificationType type : types) {
      modification.addModificationType(type);
    }
    return modification;
  }

  private String recordedOperation() {
    // verify without a count demands exactly one addStatisticData call, so this fails when the
    // listener records nothing or records twice.
    ArgumentCaptor<StatisticData> statistic = ArgumentCaptor.forClass(StatisticData.class);
    analyticsUtils.verify(() -> AnalyticsUtils.addStatisticData(statistic.capture()));
    // The operation name of that single captured statistic, for example "eventCreated".
    return statistic.getValue().getOperation();
  }

}
