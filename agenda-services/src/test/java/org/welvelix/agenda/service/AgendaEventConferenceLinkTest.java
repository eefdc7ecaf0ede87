package org.welvelix.agenda.service;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.welvelix.agenda.dao.EventDAO;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventConference;
import org.welvelix.agenda.storage.AgendaEventConferenceStorage;
import org.welvelix.agenda.util.ConferenceLinkSchemeTest;
import org.junit.Assert;
import org.junit.Test;

public class AgendaEventConferenceLinkTest extends BaseAgendaEventTest {

  /**
   * The scheme is in mixed case, and the create and update tests expect even this form to be
   * refused, so the check cannot depend on the scheme's case.
   */
  private static final String SCRIPT_URL = "JavaScript:alert(1)";

  private static final String NEW_URL = "https://meet.example.com/new";

  @Test
  public void testSaveEventConferencesRefusesScriptLinksBeforeAnyChange() throws Exception { // NOSONAR
    long eventId = createEventWithConference().getId();

    for (String url : ConferenceLinkSchemeTest.SCRIPT_URLS) {
      List<EventConference> conferences = Collections.singletonList(conference(url));

      Assert.assertThrows(url, IllegalArgumentException.class,
                          () -> agendaEventConferenceService.saveEventConferences(eventId,
                                                                                  conferences));
      // The event's starting link is still returned after every refused attempt, so the whole list
      // is checked before any existing link is removed or replaced.
      assertReturnedUrls(eventId, "conf_uri");
    }
  }

  @Test
  public void testSaveEventConferencesKeepsOtherLinks() throws Exception { // NOSONAR
    long eventId = createEventWithConference().getId();

    // Every non-script URL must come back unchanged, which also means the starting "conf_uri" is
    // replaced rather than kept alongside them.
    List<EventConference> conferences =
                                      ConferenceLinkSchemeTest.OTHER_URLS.stream()
                                                                         .map(AgendaEventConferenceLinkTest::conference)
                                                                         .collect(Collectors.toList());
    agendaEventConferenceService.saveEventConferences(eventId, conferences);

    assertReturnedUrls(eventId, ConferenceLinkSchemeTest.OTHER_URLS.toArray(new String[0]));
  }

  @Test
  public void testSaveEventConferencesKeepsAStoredScriptLinkHiddenAcrossASave() throws Exception { // NOSONAR
    long eventId = createEventWithConference().getId();
    // This link is written past the service checks, so it exists only in storage and is never
    // returned by the conference service.
    storeLegacyScriptLink(eventId);

    // The returned list lacks the script link, so the save below never sees it and must leave it
    // in storage.
    List<EventConference> conferences = new ArrayList<>(agendaEventConferenceService.getEventConferences(eventId));
    conferences.add(conference("https://meet.example.com/room"));
    agendaEventConferenceService.saveEventConferences(eventId, conferences);

    assertReturnedUrls(eventId, "conf_uri", "https://meet.example.com/room");
    // Storage still holds the script link next to the kept and added links, while the service
    // hides it.
    assertHeldUrls(eventId, "conf_uri", SCRIPT_URL, "https://meet.example.com/room");
  }

  @Test
  public void testAScriptLinkStoredBeforeIsNotReturnedNextToAnHttpsLink() throws Exception { // NOSONAR
    long eventId = createEventWithConference().getId();
    storeLegacyScriptLink(eventId);

    EventConference https = conference("https://meet.example.com/room");
    https.setEventId(eventId);
    storage().saveEventConference(https);

    // A script link stays hidden even when a plain link is stored for the same event.
    assertReturnedUrls(eventId, "conf_uri", "https://meet.example.com/room");
  }

  @Test
  public void testASaveThatEmptiesTheLinksLeavesAScriptLinkStoredBeforeAndReturnsNone() throws Exception { // NOSONAR
    long eventId = createEventWithConference().getId();
    storeLegacyScriptLink(eventId);

    // An empty list removes every returned link but leaves the hidden script link in storage.
    agendaEventConferenceService.saveEventConferences(eventId, Collections.emptyList());

    assertReturnedUrls(eventId);
    assertHeldUrls(eventId, SCRIPT_URL);
  }

  // A list read directly from storage still carries the script link, so sending
  // it back is refused and nothing is written.
  @Test
  public void testAStoredScriptLinkReadFromStorageIsRefusedWhenSentBackAndWritesNothing() throws Exception { // NOSONAR
    long userIdentityId = Long.parseLong(testuser1Identity.getId());
    long eventId = createEventWithConference().getId();
    storeLegacyScriptLink(eventId);

    // Unlike the service, storage returns the script link, so this list carries it back in.
    List<EventConference> held = new ArrayList<>(storage().getEventConferences(eventId));
    held.add(conference("https://meet.example.com/room"));

    Event updatedEvent = agendaEventService.getEventById(eventId, ZoneOffset.UTC, userIdentityId).clone();
    updatedEvent.setSummary("updatedSummary");

    IllegalArgumentException refusal = Assert.assertThrows(IllegalArgumentException.class,
                                                           () -> agendaEventService.updateEvent(updatedEvent,
                                                                                                Collections.emptyList(),
                                                                                                held,
                                                                                                Collections.emptyList(),
                                                                                                null,
                                                                                                null,
                                                                                                false,
                                                                                                userIdentityId));
    // The refusal carries this message key, the same one the direct conference save gives below.
    Assert.assertEquals("agenda.conferenceUrlNotAllowed", refusal.getMessage());

    // The summary change was dropped with the refused links, so the event and its links are not
    // written separately.
    Assert.assertEquals("eventSummary", agendaEventService.getEventById(eventId).getSummary());
    assertHeldUrls(eventId, "conf_uri", SCRIPT_URL);

    refusal = Assert.assertThrows(IllegalArgumentException.class,
                                  () -> agendaEventConferenceService.saveEventConferences(eventId, held));
    Assert.assertEquals("agenda.conferenceUrlNotAllowed", refusal.getMessage());

    assertHeldUrls(eventId, "conf_uri", SCRIPT_URL);
  }

  @Test
  public void testCreateEventWithAScriptLinkIsRefusedAndWritesNothing() throws Exception { // NOSONAR
    long userIdentityId = Long.parseLong(testuser1Identity.getId());

    Event event = newEventInstance(getDate(), getDate(), true);

    // The number of event rows is taken before the call so that a refused create can be shown to
    // add none.
    long eventCount = getEventDAO().count();

    Assert.assertThrows(IllegalArgumentException.class,
                        () -> agendaEventService.createEvent(event,
                                                             Collections.emptyList(),
                                                             Collections.singletonList(conference(SCRIPT_URL)),
                                                             Collections.emptyList(),
                                                             null,
                                                             null,
                                                             false,
                                                             userIdentityId));

    // count() returns a Long, so it is unboxed to compare with the long taken earlier.
    Assert.assertEquals(eventCount, getEventDAO().count().longValue());
  }

  @Test
  public void testUpdateEventWithAScriptLinkIsRefusedAndWritesNothing() throws Exception { // NOSONAR
    long userIdentityId = Long.parseLong(testuser1Identity.getId());
    long eventId = createEventWithConference().getId();

    Event updatedEvent = agendaEventService.getEventById(eventId, ZoneOffset.UTC, userIdentityId).clone();
    updatedEvent.setSummary("updatedSummary");

    Assert.assertThrows(IllegalArgumentException.class,
                        () -> agendaEventService.updateEvent(updatedEvent,
                                                             Collections.emptyList(),
                                                             Collections.singletonList(conference(SCRIPT_URL)),
                                                             Collections.emptyList(),
                                                             null,
                                                             null,
                                                             false,
                                                             userIdentityId));

    Assert.assertEquals("eventSummary", agendaEventService.getEventById(eventId).getSummary());
    assertReturnedUrls(eventId, "conf_uri");
  }

  @Test
  public void testUpdateEventKeepsAStoredScriptLinkHiddenAcrossASave() throws Exception { // NOSONAR
    long userIdentityId = Long.parseLong(testuser1Identity.getId());
    long eventId = createEventWithConference().getId();
    storeLegacyScriptLink(eventId);

    Event updatedEvent = agendaEventService.getEventById(eventId, ZoneOffset.UTC, userIdentityId).clone();
    updatedEvent.setSummary("updatedSummary");

    // Passing the returned list, which lacks the script link, must not count as removing it.
    agendaEventService.updateEvent(updatedEvent,
                                   Collections.emptyList(),
                                   agendaEventConferenceService.getEventConferences(eventId),
                                   Collections.emptyList(),
                                   null,
                                   null,
                                   false,
                                   userIdentityId);

    Assert.assertEquals("updatedSummary", agendaEventService.getEventById(eventId).getSummary());
    assertReturnedUrls(eventId, "conf_uri");
    assertHeldUrls(eventId, "conf_uri", SCRIPT_URL);
  }

  @Test
  public void testExceptionalOccurrenceIsCreatedWithoutAStoredScriptLink() throws Exception { // NOSONAR
    ZonedDateTime start = getDate();

    long seriesId = createEventWithConference().getId();
    storeLegacyScriptLink(seriesId);

    // The copied date takes the series' returned links only, so the script link is not copied into
    // it.
    Event exceptionalOccurrence = agendaEventService.saveEventExceptionalOccurrence(seriesId, start);
    Assert.assertNotNull(exceptionalOccurrence);

    assertReturnedUrls(exceptionalOccurrence.getId(), "conf_uri");
    assertHeldUrls(exceptionalOccurrence.getId(), "conf_uri");
  }

  @Test
  public void testCreateEventExceptionalOccurrenceWithAScriptLinkIsRefusedAndWritesNothing() throws Exception { // NOSONAR
    ZonedDateTime start = getDate();

    long seriesId = createEventWithConference().getId();

    long eventCount = getEventDAO().count();

    Assert.assertThrows(IllegalArgumentException.class,
                        () -> agendaEventService.createEventExceptionalOccurrence(seriesId,
                                                                                  Collections.emptyList(),
                                                                                  Collections.singletonList(conference(SCRIPT_URL)),
                                                                                  Collections.emptyList(),
                                                                                  start));

    Assert.assertEquals(eventCount, getEventDAO().count().longValue());
  }

  @Test
  public void testDateCopiedWithoutAStoredScriptLinkFollowsTheSeries() throws Exception { // NOSONAR
    long userIdentityId = Long.parseLong(testuser1Identity.getId());
    ZonedDateTime start = getDate();

    long seriesId = createEventWithConference().getId();
    storeLegacyScriptLink(seriesId);

    Event copiedDate = agendaEventService.saveEventExceptionalOccurrence(seriesId, start);
    // The occurrence id is kept because the copy itself is deleted when the series links change.
    ZonedDateTime occurrenceId = copiedDate.getOccurrence().getId();

    updateSeriesConferences(seriesId, userIdentityId,
                            Collections.singletonList(conference(NEW_URL)));
    // A date copied with no change of its own is removed when the series links change.
    Assert.assertNull(agendaEventStorage.getEventById(copiedDate.getId()));

    // Copying the same occurrence again gives a date that carries only the new series link.
    Event copiedAgain = agendaEventService.saveEventExceptionalOccurrence(seriesId, occurrenceId);
    assertReturnedUrls(copiedAgain.getId(), NEW_URL);
    assertHeldUrls(copiedAgain.getId(), NEW_URL);
  }

  @Test
  public void testDateWithAChangeOfItsOwnTakesTheSeriesNewLink() throws Exception { // NOSONAR
    long userIdentityId = Long.parseLong(testuser1Identity.getId());
    ZonedDateTime start = getDate();

    long seriesId = createEventWithConference().getId();
    storeLegacyScriptLink(seriesId);

    Event date = agendaEventService.saveEventExceptionalOccurrence(seriesId, start);
    // Its own summary change keeps this date from being removed when the series changes.
    date.setSummary("dateSummary");
    agendaEventStorage.updateEvent(date);

    updateSeriesConferences(seriesId, userIdentityId,
                            Collections.singletonList(conference(NEW_URL)));

    Assert.assertEquals("dateSummary", agendaEventService.getEventById(date.getId()).getSummary());
    // The date keeps its own summary but its links still follow the series, so "conf_uri" is
    // replaced by the new link.
    assertReturnedUrls(date.getId(), NEW_URL);
    assertHeldUrls(date.getId(), NEW_URL);
  }

  @Test
  public void testSeriesKeepingItsScriptLinkHandsTheDateTheOtherLinks() throws Exception { // NOSONAR
    long userIdentityId = Long.parseLong(testuser1Identity.getId());
    ZonedDateTime start = getDate();

    long seriesId = createEventWithConference().getId();
    storeLegacyScriptLink(seriesId);

    Event date = agendaEventService.saveEventExceptionalOccurrence(seriesId, start);
    date.setSummary("dateSummary");
    agendaEventStorage.updateEvent(date);

    // The returned links of the series plus a new one
    List<EventConference> conferences = new ArrayList<>(agendaEventConferenceService.getEventConferences(seriesId));
    conferences.add(conference(NEW_URL));
    updateSeriesConferences(seriesId, userIdentityId, conferences);

    // The series keeps its hidden script link in storage, but the date receives only the returned
    // links.
    assertReturnedUrls(seriesId, "conf_uri", NEW_URL);
    assertHeldUrls(seriesId, "conf_uri", SCRIPT_URL, NEW_URL);
    assertReturnedUrls(date.getId(), "conf_uri", NEW_URL);
    assertHeldUrls(date.getId(), "conf_uri", NEW_URL);
  }

  private void updateSeriesConferences(long seriesId,
                                       long userIdentityId,
                                       List<EventConference> conferences) throws Exception { // NOSONAR
    // The current attendees and reminders are passed back so that only the conferences differ from
    // what is stored.
    Event series = agendaEventService.getEventById(seriesId, ZoneOffset.UTC, userIdentityId).clone();
    agendaEventService.updateEvent(series,
                                   agendaEventAttendeeService.getEventAttendees(seriesId).getEventAttendees(),
                                   conferences,
                                   agendaEventReminderService.getEventReminders(seriesId, userIdentityId),
                                   null,
                                   null,
                                   false,
                                   userIdentityId);
  }

  private Event createEventWithConference() throws Exception {
    ZonedDateTime start = getDate();
    Event event = newEventInstance(start, start, true);
    // A clone is passed so that the created event does not share state with the local instance.
    return createEvent(event.clone(), Long.parseLong(testuser1Identity.getId()), testuser2Identity);
  }

  // Stores a script link directly in storage, bypassing the service checks.
  private void storeLegacyScriptLink(long eventId) {
    EventConference conference = conference(SCRIPT_URL);
    conference.setEventId(eventId);
    storage().saveEventConference(conference);
  }

  // Reads what is stored, not what the conference service returns.
  private void assertHeldUrls(long eventId, String... expectedUrls) {
    // Both sides are sorted, so storage order does not matter, while duplicates still count.
    List<String> heldUrls = storage().getEventConferences(eventId)
                                     .stream()
                                     .map(EventConference::getUrl)
                                     .sorted()
                                     .collect(Collectors.toList());
    // List.of is immutable and rejects null entries, so it is copied before sorting.
    List<String> urls = new ArrayList<>(List.of(expectedUrls));
    Collections.sort(urls);
    Assert.assertEquals(urls, heldUrls);
  }

  // Reads what the conference service returns.
  private void assertReturnedUrls(long eventId, String... expectedUrls) {
    List<String> storedUrls = agendaEventConferenceService.getEventConferences(eventId)
                                                          .stream()
                                                          .map(EventConference::getUrl)
                                                          .sorted()
                                                          .collect(Collectors.toList());
    List<String> urls = new ArrayList<>(List.of(expectedUrls));
    Collections.sort(urls);
    Assert.assertEquals(urls, storedUrls);
  }

  private AgendaEventConferenceStorage storage() {
    return container.getComponentInstanceOfType(AgendaEventConferenceStorage.class);
  }

  private EventDAO getEventDAO() {
    return container.getComponentInstanceOfType(EventDAO.class);
  }

  private static EventConference conference(String url) {
    // Both ids are 0; callers that write straight to storage set the event id afterwards.
    return new EventConference(0L, 0L, "webrtc", url, null, null, null);
  }

}
