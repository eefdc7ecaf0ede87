/*
 * Exercises the CSV export of an event's attendee list and checks its file name, header, rows,
 * ordering, email column, access rule and refusals. Setup ensures the "email" profile property
 * setting exists and is displayed, and teardown undoes whatever the test changed in it. Helpers
 * build single events, series, all-day series, exceptional occurrences and a date poll, and export
 * them through the service with a fixed locale and day. The lines helper splits the CSV content
 * back into cells. Expected cells are the label keys, compared exactly as they appear in the file.
 */
package org.welvelix.agenda.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.spy;

import jakarta.persistence.EntityManager;

import java.text.Collator;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.agenda.constant.EventAttendeeResponse;
import org.welvelix.agenda.constant.EventRecurrenceFrequency;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeesExport;
import org.welvelix.agenda.model.EventDateOption;
import org.welvelix.agenda.model.EventOccurrence;
import org.welvelix.agenda.model.EventRecurrence;
import org.welvelix.agenda.storage.AgendaEventAttendeeStorage;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AgendaEventAttendeeExportTest extends BaseAgendaEventTest { // NOSONAR

  /**
   * Day passed to every export made through the export helper, so the file name is fixed; its
   * BASIC_ISO form 20261020 is the prefix of FILE_NAME.
   */
  private static final LocalDate EXPORT_DAY  = LocalDate.of(2026, 10, 20);

  /**
   * Name expected for EXPORT_DAY: the yyyyMMdd day, then the same suffix that
   * theFileIsDatedWithTheDayOfTheExportInTheUserZone appends to its own dates.
   */
  private static final String    FILE_NAME   = "20261020_eventSummary_participants list.csv";

  /**
   * Header when the email column is shown, in the order name, email, answer; tests where the
   * column is absent keep only indexes 0 and 2.
   */
  private static final List<String> HEADER    =
                                           List.of("agenda.export.header.name",
                                                   "agenda.export.header.email",
                                                   "agenda.export.header.answer");

  /**
   * Answer cells as the tests map them: ACCEPTED reads YES, DECLINED NO, TENTATIVE MAYBE, a
   * waiting-list place WAITING and an attendee who never answered NO_ANSWER.
   */
  private static final String    YES         = "agenda.export.answer.yes";

  private static final String    NO          = "agenda.export.answer.no";

  private static final String    MAYBE       = "agenda.export.answer.maybe";

  private static final String    WAITING     = "agenda.export.answer.waitingList";

  private static final String    NO_ANSWER   = "agenda.export.answer.noAnswer";

  /**
   * Used both as the guest identity's remote id and as the expected name and email cells of the
   * guest's row.
   */
  private static final String    GUEST_EMAIL = "guest.export@example.com";

  private ProfilePropertyService profilePropertyService;

  private AgendaEventAttendeeStorage attendeeStorage;

  private EntityManagerService   entityManagerService;

  /**
   * Id of the email setting, read by displayEmail and passed to hide and show calls, so it must be
   * set before any of them run.
   */
  private long                   emailSettingId;

  /**
   * True only when setup had to create the setting, so teardown deletes it instead of restoring
   * flags it never had.
   */
  private boolean                emailSettingCreated;

  /**
   * Active and visible flags the setting had before setup forced both to true; teardown writes
   * them back when the setting was not created here.
   */
  private boolean                storedActive;

  private boolean                storedVisible;

  /**
   * Identities for which a test hid the email; teardown shows the setting again for each, so a
   * hidden email does not leak into the next test.
   */
  private final List<Long>       hiddenFor   = new ArrayList<>();

  @Before
  public void displayTheEmail() throws Exception {
    // The three services are fetched from the container before any helper that uses them can run.
    profilePropertyService =
                           (ProfilePropertyService) container.getComponentInstanceOfType(ProfilePropertyService.class);
    attendeeStorage =
                    (AgendaEventAttendeeStorage) container.getComponentInstanceOfType(AgendaEventAttendeeStorage.class);
    entityManagerService =
                         (EntityManagerService) container.getComponentInstanceOfType(EntityManagerService.class);

    // If no "email" setting exists one is created with every flag true, and emailSettingCreated
    // records that teardown owns it.
    ProfilePropertySetting setting =
                                   profilePropertyService.getProfileSettingByName("email");
    if (setting == null) {
      setting = new ProfilePropertySetting();
      setting.setPropertyName("email");
      setting.setPropertyType("text");
      setting.setEditable(true);
      setting.setHiddenbale(true);
      setting.setActive(true);
      setting.setVisible(true);
      setting = profilePropertyService.createPropertySetting(setting);
      emailSettingCreated = true;
    }
    // The id and prior flags are read before displayEmail below overwrites the flags.
    emailSettingId = setting.getId();
    storedActive = setting.isActive();
    storedVisible = setting.isVisible();

    // Every test starts with the email active and visible, so the default expected rows carry
    // three cells.
    displayEmail(true, true);
  }

  @After
  public void restoreTheEmail() {
    // Hidden emails are shown again before the setting is possibly deleted, since showing needs
    // the setting id to still exist.
    hiddenFor.forEach(identityId -> profilePropertyService.showPropertySetting(identityId, emailSettingId));
    hiddenFor.clear();
    if (emailSettingCreated) {
      profilePropertyService.deleteProfilePropertySetting(emailSettingId);
      emailSettingCreated = false;
    } else {
      displayEmail(storedActive, storedVisible);
    }
  }

  @Test
  public void theFileListsTheParticipantsAsTheDrawerShowsThem() throws Exception {
    // A guest identity whose remote id is its email; the expected guest row carries that email in
    // both the name and the email cell.
    Identity guest = identityManager.getOrCreateIdentity("GUEST_USER", GUEST_EMAIL);
    // Capacity 2 with testuser1 as creator: its row, expected as YES, and testuser2's acceptance
    // fill the places, so testuser5 and testuser3 accept after the event is full.
    Event event = openedWithAGuest(2,
                                   testuser1Identity, testuser2Identity, testuser3Identity,
                                   testuser4Identity, testuser5Identity, guest,
                                   spaceIdentity);
    answer(event.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    answer(event.getId(), testuser4Identity, EventAttendeeResponse.TENTATIVE);
    answer(event.getId(), guest, EventAttendeeResponse.DECLINED);
    answer(event.getId(), testuser5Identity, EventAttendeeResponse.ACCEPTED);
    answer(event.getId(), testuser3Identity, EventAttendeeResponse.ACCEPTED);
    // Seconds precision in UTC; testuser5 is dated one minute before testuser3, which makes their
    // order in the waiting list deterministic even if both answers fell in the same second.
    ZonedDateTime asked = ZonedDateTime.now(ZoneOffset.UTC).withNano(0);
    setResponseDate(event.getId(), testuser5Identity, asked);
    setResponseDate(event.getId(), testuser3Identity, asked.plusMinutes(1));
    // Only testuser3's state is checked here; the full expectation below also places testuser5 in
    // the waiting list.
    assertEquals("the event is full: the third user waits", EventAttendeeResponse.WAITING,
                 attendeeStorage.getEventAttendees(event.getId(), id(testuser3Identity))
                                .getEventAttendees().get(0).getResponse());

    EventAttendeesExport export = export(event.getId(), null, testuser1Identity);

    assertEquals(FILE_NAME, export.fileName());
    List<List<String>> lines = lines(export);
    // Rows of attendees who are not waiting; the space has no email, so its cell is empty, and the
    // guest's name cell is its email.
    List<List<String>> byName =
                              new ArrayList<>(List.of(row(testuser2Identity, YES),
                                                      row(testuser4Identity, MAYBE),
                                                      List.of(GUEST_EMAIL, GUEST_EMAIL, NO),
                                                      List.of(space.getDisplayName(), "", NO_ANSWER)));
    // The expected order of these rows is the English collation of their name cells, so the check
    // holds whatever the test users' display names are.
    byName.sort(Comparator.comparing(line -> line.get(0), Collator.getInstance(Locale.ENGLISH)));
    // Expected layout: header, creator first, the sorted rows, then the waiting rows in order of
    // response date, testuser5 before testuser3.
    List<List<String>> expected = new ArrayList<>();
    expected.add(HEADER);
    expected.add(row(testuser1Identity, YES));
    expected.addAll(byName);
    expected.add(row(testuser5Identity, WAITING));
    expected.add(row(testuser3Identity, WAITING));
    assertEquals(expected, lines);
  }

  @Test
  public void theEmailColumnExistsOnlyWhileThePlatformDisplaysTheProperty() throws Exception {
    Event event = spaceEvent(false, testuser2Identity);
    answer(event.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    // Without the column both the header and the row lose their middle cell.
    List<List<String>> withoutEmail = List.of(List.of(HEADER.get(0), HEADER.get(2)),
                                              List.of(nameOf(testuser2Identity), YES));

    // Each of the two flags alone, turned off, removes the column; only both on restore it.
    displayEmail(false, true);
    assertEquals("an inactive property has no column",
                 withoutEmail, lines(export(event.getId(), null, testuser1Identity)));

    displayEmail(true, false);
    assertEquals("an invisible property has no column",
                 withoutEmail, lines(export(event.getId(), null, testuser1Identity)));

    displayEmail(true, true);
    assertEquals("a displayed property has its column",
                 List.of(HEADER, row(testuser2Identity, YES)),
                 lines(export(event.getId(), null, testuser1Identity)));
  }

  @Test
  public void aUserWhoHidTheirEmailReadsHidden() throws Exception {
    Event event = spaceEvent(false, testuser2Identity, testuser3Identity);
    profilePropertyService.hidePropertySetting(id(testuser2Identity), emailSettingId);
    // Recorded at once so teardown shows the setting again even if an assertion below fails.
    hiddenFor.add(id(testuser2Identity));

    // Three lines are the header plus testuser2 and testuser3; the creator is not among the
    // attendees given to spaceEvent here.
    List<List<String>> lines = lines(export(event.getId(), null, testuser1Identity));

    assertEquals(3, lines.size());
    assertTrue(lines.toString(), lines.contains(List.of(nameOf(testuser2Identity),
                                                        "agenda.export.hidden",
                                                        NO_ANSWER)));
    assertTrue("the email hidden is nowhere in the file",
               lines.stream().noneMatch(line -> line.contains(emailOf(testuser2Identity))));
    assertEquals(row(testuser3Identity, NO_ANSWER), lineOf(lines, testuser3Identity));
  }

  @Test
  public void onlyWhoMayUpdateTheEventExportsIt() throws Exception {
    // Attendees may not update this event, so neither attendee may export; the root identity, as a
    // manager of the space, may.
    Event event = spaceEvent(false, testuser2Identity, testuser4Identity);
    Identity root = identityManager.getOrCreateIdentity("organization", "root");

    assertThrows(IllegalAccessException.class,
                 () -> export(event.getId(), null, testuser2Identity));
    assertThrows(IllegalAccessException.class,
                 () -> export(event.getId(), null, testuser4Identity));
    // Three lines: the header plus the two attendees.
    assertEquals("a manager of the space exports", 3,
                 lines(export(event.getId(), null, root)).size());

    // Once attendees may update the event, testuser2 exports it: header plus its own row.
    Event editable = spaceEvent(true, testuser2Identity);
    assertEquals("an attendee allowed to modify the event exports", 2,
                 lines(export(editable.getId(), null, testuser2Identity)).size());
  }

  @Test
  public void theRightIsReadOnTheDateServed() throws Exception {
    Event series = spaceSeries(true, testuser2Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    rowStoredAt(series, dates.get(1), EventStatus.CONFIRMED, false, testuser2Identity);

    assertEquals(2, lines(export(series.getId(), dates.get(0), testuser2Identity)).size());
    assertThrows(IllegalAccessException.class,
                 () -> export(series.getId(), dates.get(1), testuser2Identity));
  }

  @Test
  public void aDatePollIsRefused() throws Exception {
    Event poll = datePoll();

    IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class,
                                                    () -> export(poll.getId(), null, testuser1Identity));
    // The refusal's message is a label key, checked exactly.
    assertEquals("agenda.export.datePoll", refusal.getMessage());
  }

  @Test
  public void anUnknownEventOrACancelledDateIsNotFound() throws Exception {
    // Three cases, each expected as not found: an id with no event, a series date whose stored
    // occurrence is CANCELLED, and that cancelled occurrence addressed by its own id.
    Event series = futureSeries(testuser2Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    Event cancelled = rowStoredAt(series, dates.get(1), EventStatus.CANCELLED, false, testuser2Identity);

    assertThrows(ObjectNotFoundException.class,
                 () -> export(Long.MAX_VALUE, null, testuser1Identity));
    assertThrows(ObjectNotFoundException.class,
                 () -> export(series.getId(), dates.get(1), testuser1Identity));
    assertThrows(ObjectNotFoundException.class,
                 () -> export(cancelled.getId(), null, testuser1Identity));
  }

  @Test
  public void aDateOfASeriesListsTheAnswersValidAtThatDate() throws Exception {
    Event series = futureSeries(testuser2Identity, testuser3Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    // An answer given from the second date on applies only from there; the first date and a
    // date-less export still read NO_ANSWER.
    agendaEventAttendeeService.sendUpcomingEventResponse(series.getId(), dates.get(1),
                                                         id(testuser2Identity), EventAttendeeResponse.ACCEPTED);

    assertEquals(row(testuser2Identity, NO_ANSWER),
                 lineOf(lines(export(series.getId(), dates.get(0), testuser1Identity)), testuser2Identity));
    assertEquals(row(testuser2Identity, YES),
                 lineOf(lines(export(series.getId(), dates.get(1), testuser1Identity)), testuser2Identity));
    assertEquals(row(testuser3Identity, NO_ANSWER),
                 lineOf(lines(export(series.getId(), dates.get(1), testuser1Identity)), testuser3Identity));
    // With no date, the series is read at its next date, which by this expectation is one where
    // the answer does not yet apply.
    assertEquals("the series as a whole, read at its next date",
                 row(testuser2Identity, NO_ANSWER),
                 lineOf(lines(export(series.getId(), null, testuser1Identity)), testuser2Identity));
  }

  @Test
  public void aListOfOneRangedRowListsItOnlyAtTheDatesOfItsRange() throws Exception {
    Event series = futureSeries(testuser2Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    agendaEventAttendeeService.sendUpcomingEventResponse(series.getId(), dates.get(1),
                                                         id(testuser2Identity), EventAttendeeResponse.ACCEPTED);
    // Every attendee row without a starting occurrence is removed, so only the row created by the
    // answer from the second date remains.
    for (EventAttendee row : attendeeStorage.getEventAttendees(series.getId()).getEventAttendees()) {
      if (row.getFromOccurrenceId() == null) {
        attendeeStorage.removeEventAttendee(row.getId());
      }
    }
    assertEquals("the series holds one row, from its second date",
                 1, attendeeStorage.getEventAttendees(series.getId()).size());

    // At the first date the remaining row is out of range, so the file holds only its header.
    assertEquals(List.of(HEADER), lines(export(series.getId(), dates.get(0), testuser1Identity)));
    assertEquals(List.of(HEADER, row(testuser2Identity, YES)),
                 lines(export(series.getId(), dates.get(1), testuser1Identity)));
  }

  @Test
  public void aDateWithItsOwnRowListsThatRow() throws Exception {
    Event series = futureSeries(testuser2Identity);
    List<ZonedDateTime> dates = occurrenceIds(series);
    // A stored occurrence at the second date with its own attendee, testuser4, who never answered.
    Event row = rowStoredAt(series, dates.get(1), EventStatus.CONFIRMED, false, testuser4Identity);

    List<List<String>> ownRow = List.of(HEADER, row(testuser4Identity, NO_ANSWER));
    // The series at that date and the occurrence by its own id list the same single row; the first
    // date still lists the series attendees.
    assertEquals(ownRow, lines(export(series.getId(), dates.get(1), testuser1Identity)));
    assertEquals(ownRow, lines(export(row.getId(), null, testuser1Identity)));
    assertEquals(List.of(HEADER, row(testuser2Identity, NO_ANSWER)),
                 lines(export(series.getId(), dates.get(0), testuser1Identity)));
  }

  @Test
  public void aDateOfAnAllDaySeriesIsFoundWestAndEastOfUtc() throws Exception {
    // A zone west and a zone east of UTC, so the zone's midnight falls on a different UTC day or
    // hour than the occurrence id.
    for (ZoneId zone : List.of(ZoneId.of("America/New_York"), ZoneId.of("Asia/Tokyo"))) {
      Event series = allDaySeries(zone, testuser2Identity);
      List<ZonedDateTime> dates = occurrenceIds(series);
      rowStoredAt(series, dates.get(1), EventStatus.CONFIRMED, false, testuser4Identity);

      // Same local date at midnight in the zone, moved to UTC; for Tokyo, midnight of day D at
      // +09:00 becomes 15:00 on day D-1 in UTC.
      ZonedDateTime zoneMidnight = dates.get(1).toLocalDate().atStartOfDay(zone)
                                        .withZoneSameInstant(ZoneOffset.UTC);
      List<List<String>> ownRow = List.of(HEADER, row(testuser4Identity, NO_ANSWER));
      // Both forms of the second date must find the stored occurrence, while the first date, which
      // has none, falls back to the series attendees.
      assertEquals(zone + ", the date written as a UTC midnight",
                   ownRow, lines(export(series.getId(), dates.get(1), testuser1Identity)));
      assertEquals(zone + ", the zone's midnight",
                   ownRow, lines(export(series.getId(), zoneMidnight, testuser1Identity)));
      assertEquals(zone + ", a date with no row",
                   List.of(HEADER, row(testuser2Identity, NO_ANSWER)),
                   lines(export(series.getId(), dates.get(0), testuser1Identity)));
    }
  }

  @Test
  public void aComputedDateOfAnAllDaySeriesListsTheAnswersRangedFromIt() throws Exception {
    // As the previous test, but the second date is a computed occurrence carrying an answer ranged
    // from it rather than a stored occurrence.
    for (ZoneId zone : List.of(ZoneId.of("America/New_York"), ZoneId.of("Asia/Tokyo"))) {
      Event series = allDaySeries(zone, testuser2Identity);
      List<ZonedDateTime> dates = occurrenceIds(series);
      agendaEventAttendeeService.sendUpcomingEventResponse(series.getId(), dates.get(1),
                                                           id(testuser2Identity), EventAttendeeResponse.ACCEPTED);

      ZonedDateTime zoneMidnight = dates.get(1).toLocalDate().atStartOfDay(zone)
                                        .withZoneSameInstant(ZoneOffset.UTC);
      List<List<String>> accepted = List.of(HEADER, row(testuser2Identity, YES));
      assertEquals(zone + ", the date written as a UTC midnight",
                   accepted, lines(export(series.getId(), dates.get(1), testuser1Identity)));
      assertEquals(zone + ", the zone's midnight",
                   accepted, lines(export(series.getId(), zoneMidnight, testuser1Identity)));
      assertEquals(zone + ", the date before",
                   List.of(HEADER, row(testuser2Identity, NO_ANSWER)),
                   lines(export(series.getId(), dates.get(0), testuser1Identity)));
    }
  }

  @Test
  public void aSpaceIsNamedByItsDisplayNameRatherThanItsProfile() throws Exception {
    // The profile's full name is changed so that reading the space's name from its profile would
    // give a different cell than the space's display name.
    Profile profile = identityManager.getProfile(spaceIdentity);
    String fullName = profile.getFullName();
    profile.setProperty("fullName", "Former space name");
    identityManager.updateProfile(profile);
    try {
      Event event = spaceEvent(false, spaceIdentity);

      assertEquals(List.of(HEADER, List.of(space.getDisplayName(), "", NO_ANSWER)),
                   lines(export(event.getId(), null, testuser1Identity)));
    } finally {
      profile.setProperty("fullName", fullName);
      identityManager.updateProfile(profile);
    }
  }

  @Test
  public void theFileIsDatedWithTheDayOfTheExportInTheUserZone() throws Exception {
    Event event = spaceEvent(false, testuser2Identity);

    // These two zones are 25 hours apart, so their local dates always differ and the check shows
    // the zone given is used.
    for (ZoneId zone : List.of(ZoneId.of("Pacific/Kiritimati"), ZoneId.of("Pacific/Pago_Pago"))) {
      // The day is read before and after the call; the name may carry either if midnight passes
      // during the export.
      String before = LocalDate.now(zone).format(DateTimeFormatter.BASIC_ISO_DATE);
      // This overload takes a zone instead of a fixed day, so the day is computed from the current
      // time.
      String fileName = agendaEventAttendeeService
                                                  .exportEventAttendees(event.getId(), null, id(testuser1Identity),
                                                                        Locale.ENGLISH, zone)
                                                  .fileName();
      String after = LocalDate.now(zone).format(DateTimeFormatter.BASIC_ISO_DATE);

      assertTrue(zone + ": " + fileName,
                 fileName.equals(before + "_eventSummary_participants list.csv")
                     || fileName.equals(after + "_eventSummary_participants list.csv"));
    }
  }

  @Test
  public void theLabelsAreReadInTheLocaleOfTheUserWhoExports() throws Exception {
    Event event = spaceEvent(false, testuser2Identity);
    answer(event.getId(), testuser2Identity, EventAttendeeResponse.ACCEPTED);
    // A spy of the implementation whose exportLabel returns the locale and key joined by a colon,
    // so the file shows which locale each label was read in.
    AgendaEventAttendeeServiceImpl service =
                                           spy((AgendaEventAttendeeServiceImpl) agendaEventAttendeeService);
    doAnswer(invocation -> invocation.getArgument(0) + ":" + invocation.getArgument(1))
                                                                                       .when(service)
                                                                                       .exportLabel(any(), anyString());

    List<List<String>> lines = lines(service.exportEventAttendees(event.getId(), null,
                                                                  id(testuser1Identity), Locale.FRENCH, EXPORT_DAY));

    // Locale.FRENCH prints as "fr", so every header cell and the answer cell are prefixed; the
    // name and email cells are written without that prefix.
    assertEquals(HEADER.stream().map(key -> "fr:" + key).toList(), lines.get(0));
    assertEquals(List.of(nameOf(testuser2Identity), emailOf(testuser2Identity), "fr:" + YES),
                 lines.get(1));
  }

  /**
   * Exports through the implementation class with English labels and the fixed EXPORT_DAY, so file
   * names and labels are the same in every test.
   */
  private EventAttendeesExport export(long eventId, ZonedDateTime date, Identity exporter) throws Exception { // NOSONAR
    return ((AgendaEventAttendeeServiceImpl) agendaEventAttendeeService)
                                                                        .exportEventAttendees(eventId, date,
                                                                                              id(exporter), Locale.ENGLISH,
                                                                                              EXPORT_DAY);
  }

  /**
   * Splits the quoted CSV content into its cells, once the byte order mark is dropped.
   */
  private static List<List<String>> lines(EventAttendeesExport export) {
    // The content must start with the byte order mark; substring(1) drops it before splitting.
    String content = export.content();
    assertTrue("the file starts with its byte order mark", content.startsWith("\uFEFF"));
    List<List<String>> lines = new ArrayList<>();
    // Lines are separated by CRLF; String.split drops trailing empty strings, so a final CRLF adds
    // no empty line.
    for (String line : content.substring(1).split("\r\n")) {
      // Each cell is taken as quoted: the outer quotes are cut and the rest split on the
      // quote-comma-quote separator, with limit -1 keeping empty cells, so "Space","","key" gives
      // Space, an empty cell and key.
      lines.add(Arrays.asList(line.substring(1, line.length() - 1).split("\",\"", -1)));
    }
    return lines;
  }

  /**
   * Asserts that the email exists, then returns the single line holding it.
   */
  private List<String> lineOf(List<List<String>> lines, Identity identity) {
    String email = emailOf(identity);
    // A blank email would match rows with an empty email cell, such as the space's, so it is
    // rejected first.
    assertTrue("the test user has an email", StringUtils.isNotBlank(email));
    // The email is looked up in the second cell only; lines with a single cell are skipped.
    List<List<String>> found = lines.stream()
                                    .filter(line -> line.size() > 1 && line.get(1).equals(email))
                                    .toList();
    assertEquals("one line for " + email + " in " + lines, 1, found.size());
    return found.get(0);
  }

  private List<String> row(Identity identity, String answer) {
    // Name and email are read from the stored profile, as the export writes them.
    return List.of(nameOf(identity), emailOf(identity), answer);
  }

  private String nameOf(Identity identity) {
    return identityManager.getIdentity(id(identity)).getProfile().getFullName();
  }

  private String emailOf(Identity identity) {
    // A missing email becomes an empty string, which is how an empty cell reads after lines splits
    // it.
    return StringUtils.defaultString(identityManager.getIdentity(id(identity)).getProfile().getEmail());
  }

  private void displayEmail(boolean active, boolean visible) {
    // Reloads the setting by id and writes both flags back through the service.
    ProfilePropertySetting setting =
                                   profilePropertyService.getProfileSettingById(emailSettingId);
    setting.setActive(active);
    setting.setVisible(visible);
    profilePropertyService.updatePropertySetting(setting);
  }

  private Event openLimitedEvent(int capacity, Identity... attendees) throws Exception {
    ZonedDateTime start = ZonedDateTime.now().plusDays(60).withNano(0).withSecond(0).withMinute(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setRecurrence(null);
    event.setCalendarId(spaceCalendar.getId());
    event.setOpen(true);
    event.setCapacity(capacity);
    return createEvent(event, id(testuser1Identity), attendees);
  }

  /**
   * Creates a closed event, then opens it and sets its capacity directly in storage.
   */
  private Event openedWithAGuest(int capacity, Identity... attendees) throws Exception {
    ZonedDateTime start = ZonedDateTime.now().plusDays(60).withNano(0).withSecond(0).withMinute(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setRecurrence(null);
    event.setCalendarId(spaceCalendar.getId());
    event.setOpen(false);
    long eventId = createEvent(event, id(testuser1Identity), attendees).getId();

    // The stored row is reloaded, opened and given its capacity, then the event is returned
    // through the service so the caller sees the stored values.
    Event row = agendaEventStorage.getEventById(eventId);
    row.setOpen(true);
    row.setCapacity(capacity);
    agendaEventStorage.updateEvent(row);
    return agendaEventService.getEventById(eventId);
  }

  private Event spaceEvent(boolean allowAttendeeToUpdate, Identity... attendees) throws Exception {
    // A single event 60 days ahead, starting on the hour and lasting one hour, in the space
    // calendar with testuser1 as creator.
    ZonedDateTime start = ZonedDateTime.now().plusDays(60).withNano(0).withSecond(0).withMinute(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    // The recurrence is cleared here, while spaceSeries, futureSeries and allDaySeries keep the
    // one newEventInstance gives, which the tests read as a series.
    event.setRecurrence(null);
    event.setCalendarId(spaceCalendar.getId());
    event.setAllowAttendeeToUpdate(allowAttendeeToUpdate);
    return createEvent(event, id(testuser1Identity), attendees);
  }

  private Event spaceSeries(boolean allowAttendeeToUpdate, Identity... attendees) throws Exception {
    ZonedDateTime start = ZonedDateTime.now().plusDays(60).withNano(0).withSecond(0).withMinute(0);
    Event event = newEventInstance(start, start.plusHours(1), false);
    event.setCalendarId(spaceCalendar.getId());
    event.setAllowAttendeeToUpdate(allowAttendeeToUpdate);
    return createEvent(event, id(testuser1Identity), attendees);
  }

  private Event futureSeries(Identity... attendees) throws Exception {
    ZonedDateTime start = ZonedDateTime.now().plusDays(60).withNano(0).withSecond(0).withMinute(0);
    return createEvent(newEventInstance(start, start.plusHours(1), false), id(testuser1Identity), attendees);
  }

  private Event allDaySeries(ZoneId zone, Identity... attendees) throws Exception {
    // Midnight in the given zone, 60 days ahead, with the same instant as start and end, and the
    // zone stored on the event.
    ZonedDateTime start = LocalDate.now().plusDays(60).atStartOfDay(zone);
    Event event = newEventInstance(start, start, true);
    event.setTimeZoneId(zone);
    return createEvent(event, id(testuser1Identity), attendees);
  }

  /**
   * Stores an exceptional occurrence of the series at the given date, with its own status and attendees.
   */
  private Event rowStoredAt(Event series, ZonedDateTime occurrenceId, EventStatus status,
                            boolean allowAttendeeToUpdate, Identity... attendees) throws Exception { // NOSONAR
    // A copy of the stored series row; id 0 makes the storage create a new row, linked to the
    // series by parent id and to one date by its occurrence id.
    Event row = agendaEventStorage.getEventById(series.getId());
    row.setId(0);
    row.setParentId(series.getId());
    row.setRecurrence(null);
    row.setOccurrence(new EventOccurrence(occurrenceId, true, false));
    row.setStatus(status);
    row.setAllowAttendeeToUpdate(allowAttendeeToUpdate);
    Event storedRow = agendaEventStorage.createEvent(row);

    // Every given attendee is saved on the new row with NEEDS_ACTION, which the export shows as
    // NO_ANSWER.
    agendaEventAttendeeService.saveEventAttendees(storedRow,
                                                  Arrays.stream(attendees)
                                                        .map(attendee -> new EventAttendee(0,
                                                                                           storedRow.getId(),
                                                                                           id(attendee),
                                                                                           EventAttendeeResponse.NEEDS_ACTION))
                                                        .toList(),
                                                  0,
                                                  false,
                                                  false,
                                                  null);
    return storedRow;
  }

  private Event datePoll() throws Exception {
    Event event = new Event();
    event.setCalendarId(spaceCalendar.getId());
    EventRecurrence recurrence = new EventRecurrence();
    recurrence.setFrequency(EventRecurrenceFrequency.DAILY);
    recurrence.setInterval(1);
    event.setRecurrence(recurrence);
    ZonedDateTime start = getDate();
    // Two date options a day apart on a daily recurrence, with testuser1 and testuser2 as
    // attendees and testuser1 as creator.
    List<EventDateOption> dateOptions = Arrays.asList(new EventDateOption(0, 0, start, start, false, false, null),
                                                      new EventDateOption(0,
                                                                          0,
                                                                          start.plusDays(1),
                                                                          start.plusDays(1),
                                                                          true,
                                                                          true,
                                                                          null));
    return agendaEventService.createEvent(event,
                                          Arrays.asList(new EventAttendee(0,
                                                                          id(testuser1Identity),
                                                                          EventAttendeeResponse.NEEDS_ACTION),
                                                        new EventAttendee(0,
                                                                          id(testuser2Identity),
                                                                          EventAttendeeResponse.NEEDS_ACTION)),
                                          Collections.emptyList(),
                                          Collections.emptyList(),
                                          dateOptions,
                                          null,
                                          true,
                                          id(testuser1Identity));
  }

  /**
   * The occurrence ids of the series, as the agenda computes them in its own time zone around its start.
   */
  private List<ZonedDateTime> occurrenceIds(Event series) {
    // Occurrences are listed from one day before to five days after the stored start, in the
    // event's own zone; the tests read only indexes 0 and 1, the first two occurrences.
    Event stored = agendaEventService.getEventById(series.getId());
    ZonedDateTime start = stored.getStart();
    return agendaEventService
                             .getEventOccurrencesInPeriod(stored, start.minusDays(1), start.plusDays(5),
                                                          stored.getTimeZoneId(), 0)
                             .stream()
                             .map(occurrence -> occurrence.getOccurrence().getId())
                             .collect(Collectors.toList());
  }

  private void answer(long eventId, Identity identity, EventAttendeeResponse response) throws Exception {
    agendaEventAttendeeService.sendEventResponse(eventId, id(identity), response);
  }

  private void setResponseDate(long eventId, Identity identity, ZonedDateTime responseDate) {
    // The attendee row id is read through storage before the update runs, since the update
    // addresses it by id.
    long rowId = attendeeStorage.getEventAttendees(eventId, id(identity)).getEventAttendees().get(0).getId();
    // The response date is written by a JPQL update in a separate transaction, committed before
    // the test reads it back.
    inOtherTransaction(entityManager -> entityManager.createQuery("UPDATE AgendaEventAttendee a SET a.responseDate = :date WHERE a.id = :id")
                                                     .setParameter("date", Date.from(responseDate.toInstant()))
                                                     .setParameter("id", rowId)
                                                     .executeUpdate());
    // The base class's end and begin are called after that commit and before any later read in the
    // test.
    end();
    begin();
  }

  /**
   * Runs the write in a transaction of its own, committed before returning.
   */
  private void inOtherTransaction(Consumer<EntityManager> write) {
    // A fresh entity manager from the factory; if the write throws, nothing is committed, and the
    // manager is closed in either case.
    EntityManager entityManager = entityManagerService.getEntityManagerFactory().createEntityManager();
    try {
      entityManager.getTransaction().begin();
      write.accept(entityManager);
      entityManager.getTransaction().commit();
    } finally {
      entityManager.close();
    }
  }

  private static long id(Identity identity) {
    // Identity ids are numeric strings here; parseLong throws NumberFormatException on any other.
    return Long.parseLong(identity.getId());
  }

}
