package org.welvelix.agenda.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.welvelix.agenda.constant.EventRecurrenceFrequency;
import org.welvelix.agenda.constant.EventRecurrenceType;
import org.welvelix.agenda.entity.EventRecurrenceEntity;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventRecurrence;
import org.welvelix.agenda.rest.model.EventEntity;
import org.welvelix.agenda.service.AgendaCalendarService;
import org.welvelix.agenda.service.AgendaEventService;
import org.welvelix.social.core.manager.IdentityManager;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The last day of a recurring series, written in any time zone, must be read
 * back as the same last day, whatever time zone the server runs in.
 */
class EventRecurrenceEndMappingTest {

  /**
   * The last day of a daily recurring series starting 2026-10-01 in that
   * series own time zone.
   */
  private static final LocalDate LAST_DAY = LocalDate.of(2026, 10, 5);

  /**
   * A series whose `until` is sent as the last second of a day ends on that
   * day, in each of the zones tested.
   */
  @ParameterizedTest
  @ValueSource(strings = {
    "America/New_York",
    "Pacific/Honolulu",
    "UTC",
    "Europe/Paris",
    "Asia/Tokyo",
    "Pacific/Kiritimati"
  })
  void aSeriesWrittenToEndOnADayEndsThatDay(String zone) {
    EventEntity payload = payload(zone);
    // The end is sent as the last second of the day with no offset. The test holds only if that
    // time is placed in the payload's own zone and then cut to its date, so no zone moves it into
    // 4 or 6 October.
    payload.getRecurrence().setUntil("2026-10-05T23:59:59");

    // Only the date is compared, since the model keeps the series end as a LocalDate.
    assertEquals(LAST_DAY, RestEntityBuilder.toEvent(payload).getRecurrence().getUntil());
  }

  /**
   * The same, but coming back from the server: the series read and sent back
   * must end on the same day.
   */
  @ParameterizedTest
  @ValueSource(strings = {
    "America/New_York",
    "Pacific/Honolulu",
    "UTC",
    "Europe/Paris",
    "Asia/Tokyo",
    "Pacific/Kiritimati"
  })
  void aSeriesEndAReadWritesIsTheSameDaySentBack(String zone) {
    ZoneId zoneId = ZoneId.of(zone);
    Event stored = series(zoneId);

    // The series is read in the zone it was built in, so the end sent back is expressed in that
    // same zone.
    EventEntity read = RestEntityBuilder.fromEvent(mock(AgendaCalendarService.class),
                                                   mock(AgendaEventService.class),
                                                   mock(IdentityManager.class),
                                                   stored,
                                                   zoneId);

    assertEquals(LAST_DAY, RestEntityBuilder.toEvent(read).getRecurrence().getUntil());
  }

  /**
   * A series end written to the store and read back gives the same day,
   * whatever the default time zone of the server.
   */
  @ParameterizedTest
  @CsvSource({
    "America/New_York, UTC",
    "America/New_York, Africa/Tunis",
    "Pacific/Honolulu, UTC",
    "Europe/Paris, UTC",
    "Asia/Tokyo, UTC",
    "Asia/Tokyo, America/Los_Angeles",
    "Pacific/Kiritimati, Pacific/Honolulu",
    "UTC, Asia/Tokyo"
  })
  void aSeriesEndStoredIsReadBackAsTheSameDayWhateverTheServersZone(String zone, String serverZone) {
    // GIVEN that default zone, as it is on the server
    TimeZone defaultZone = TimeZone.getDefault();
    // The default zone is global to the JVM and is restored in the finally block so later tests
    // keep theirs. For example, 23:59:59 on 5 October in Kiritimati (UTC+14) is 23:59:59 on 4
    // October in Honolulu (UTC-10). A conversion that used the default zone instead of the series
    // zone would land a day early.
    TimeZone.setDefault(TimeZone.getTimeZone(serverZone));

    try {
      ZoneId zoneId = ZoneId.of(zone);
      Event series = series(zoneId);

      // WHEN the server hands it to the store
      org.welvelix.agenda.entity.EventEntity stored = new org.welvelix.agenda.entity.EventEntity();
      // The stored event carries the series zone. That zone, not the server default, is the only
      // thing that places the stored end on a day.
      stored.setTimeZoneId(zone);
      stored.setStartDate(AgendaDateUtils.toDate(series.getStart()));
      stored.setEndDate(AgendaDateUtils.toDate(series.getEnd()));
      EventRecurrenceEntity storedRecurrence = EntityMapper.toEntity(series, series.getRecurrence());
      storedRecurrence.setId(3l);

      // THEN it reads back the same day, whatever the server zone
      EventRecurrence readBack = EntityMapper.fromEntity(storedRecurrence, stored);
      assertEquals(LAST_DAY, readBack.getUntil());
    } finally {
      TimeZone.setDefault(defaultZone);
    }
  }

  /**
   * A stored rule whose `UNTIL` is a date-time or a simple date is read back
   * as the same day, whatever the default time zone of the server.
   */
  @ParameterizedTest
  @CsvSource({
    "Europe/Paris, UTC, '20261005T235959'",
    "Asia/Tokyo, UTC, '20261005T235959'",
    "Asia/Tokyo, America/Los_Angeles, '20261005T235959'",
    "America/New_York, UTC, '20261005T235959'",
    "America/New_York, Asia/Tokyo, '20261005T235959'",
    "Europe/Paris, UTC, '20261005'",
    "America/New_York, Asia/Tokyo, '20261005'",
    "Asia/Tokyo, America/Los_Angeles, '20261005'"
  })
  void aSeriesEndStoredByAnEarlierVersionIsReadBackAsTheSameDay(String zone, String serverZone, String until) {
    // GIVEN a series already present in the store
    TimeZone defaultZone = TimeZone.getDefault();
    // For example, 23:59:59 on 5 October in New York (UTC-4) is 12:59:59 on 6 October on a Tokyo
    // server. Reading the rule in the server zone would add a day.
    TimeZone.setDefault(TimeZone.getTimeZone(serverZone));

    try {
      Event series = series(ZoneId.of(zone));

      org.welvelix.agenda.entity.EventEntity stored = new org.welvelix.agenda.entity.EventEntity();
      stored.setTimeZoneId(zone);
      stored.setStartDate(AgendaDateUtils.toDate(series.getStart()));
      stored.setEndDate(AgendaDateUtils.toDate(series.getEnd()));
      EventRecurrenceEntity storedRecurrence = EntityMapper.toEntity(series, series.getRecurrence());
      storedRecurrence.setId(3l);
      // This replaces the rule produced just above with an UNTIL that has no zone suffix, either
      // as a date-time or as a plain date. Both forms must give the same day.
      storedRecurrence.setRrule("FREQ=DAILY;UNTIL=" + until + ";INTERVAL=1");

      assertEquals(LAST_DAY, EntityMapper.fromEntity(storedRecurrence, stored).getUntil());
    } finally {
      TimeZone.setDefault(defaultZone);
    }
  }

  private Event series(ZoneId zoneId) {
    Event series = new Event();
    series.setId(7l);
    series.setTimeZoneId(zoneId);
    // The series runs daily from 10:00 on 1 October up to LAST_DAY in its own zone, so it spans 1
    // to 5 October.
    series.setStart(ZonedDateTime.of(2026, 10, 1, 10, 0, 0, 0, zoneId));
    series.setEnd(series.getStart().plusHours(1));

    EventRecurrence recurrence = new EventRecurrence();
    recurrence.setType(EventRecurrenceType.DAILY);
    recurrence.setFrequency(EventRecurrenceFrequency.DAILY);
    recurrence.setInterval(1);
    recurrence.setUntil(LAST_DAY);
    series.setRecurrence(recurrence);

    return series;
  }

  private EventEntity payload(String zone) {
    EventEntity payload = new EventEntity();
    payload.setId(7l);
    payload.setTimeZoneId(zone);
    // The times carry no offset, so only the zone set above places them.
    payload.setStart("2026-10-01T10:00:00");
    payload.setEnd("2026-10-01T11:00:00");

    // This is the REST recurrence type, not the stored entity. Its until is left unset and set by
    // the test that needs it.
    org.welvelix.agenda.rest.model.EventRecurrenceEntity recurrence = new org.welvelix.agenda.rest.model.EventRecurrenceEntity();
    recurrence.setType(EventRecurrenceType.DAILY);
    recurrence.setFrequency(EventRecurrenceFrequency.DAILY);
    recurrence.setInterval(1);
    payload.setRecurrence(recurrence);

    return payload;
  }

}
