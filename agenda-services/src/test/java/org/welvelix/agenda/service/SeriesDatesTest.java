package org.welvelix.agenda.service;

import static java.time.Duration.ofMinutes;
import static java.util.Comparator.comparing;
import static org.welvelix.agenda.constant.EventRecurrenceFrequency.DAILY;
import static org.welvelix.agenda.constant.EventRecurrenceFrequency.HOURLY;
import static org.welvelix.agenda.constant.EventRecurrenceFrequency.MONTHLY;
import static org.welvelix.agenda.constant.EventRecurrenceFrequency.WEEKLY;
import static org.welvelix.agenda.constant.EventRecurrenceFrequency.YEARLY;
import static org.welvelix.agenda.constant.EventStatus.CANCELLED;
import static org.welvelix.agenda.constant.EventStatus.CONFIRMED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneOffsetTransition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.welvelix.agenda.constant.EventRecurrenceFrequency;
import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventOccurrence;
import org.welvelix.agenda.model.EventRecurrence;
import org.welvelix.agenda.util.Utils;
import org.junit.jupiter.api.Test;

/**
 * Tests of {@link SeriesDates}: which dates of a series are counted, read,
 * first and over, given the rows of its dates and the current time.
 */
class SeriesDatesTest {

  private static final ZoneId                           PARIS                   = ZoneId.of("Europe/Paris");

  private static final ZoneId                           BRISBANE                = ZoneId.of("Australia/Brisbane");

  private static final Duration                         HOUR                    = Duration.ofHours(1);

  /**
   * In January Paris is an hour ahead of UTC, so date(0) is 08:00 UTC.
   */
  private static final ZonedDateTime                    START                   =
                                                                              ZonedDateTime.of(2030,
                                                                                               1,
                                                                                               7,
                                                                                               9,
                                                                                               0,
                                                                                               0,
                                                                                               0,
                                                                                               PARIS);

  /**
   * Before every date of the series built from {@link #START}, in UTC.
   */
  private static final ZonedDateTime                    BEFORE                  = ZonedDateTime.of(2030,
                                                                                                   1,
                                                                                                   1,
                                                                                                   0,
                                                                                                   0,
                                                                                                   0,
                                                                                                   0,
                                                                                                   ZoneOffset.UTC);

  /**
   * Zones with and without offset transitions.
   */
  private static final List<ZoneId>                     SWEPT_ZONES             = List.of(ZoneOffset.UTC,
                                                                                          ZoneId.of("Europe/Paris"),
                                                                                          ZoneId.of("America/New_York"),
                                                                                          ZoneId.of("America/Santiago"),
                                                                                          ZoneId.of("America/Havana"),
                                                                                          ZoneId.of("Australia/Sydney"),
                                                                                          ZoneId.of("Australia/Brisbane"),
                                                                                          ZoneId.of("Pacific/Kiritimati"));

  /** Times of day of the swept series; null for an all-day series. */
  private static final List<LocalTime>                  SWEPT_TIMES             =
                                                                    Arrays.asList(LocalTime.MIDNIGHT,
                                                                                  LocalTime.of(0,
                                                                                               30),
                                                                                  LocalTime.of(2,
                                                                                               30),
                                                                                  LocalTime.of(9,
                                                                                               0),
                                                                                  LocalTime.of(23,
                                                                                               30),
                                                                                  null);

  /**
   * A count of 0 means no count. The 30 hourly dates run past midnight, and DAILY 0 never ends.
   */
  private static final List<SweptRule>                  SWEPT_RULES             = List.of(new SweptRule(DAILY, 6),
                                                                                          new SweptRule(WEEKLY, 4),
                                                                                          new SweptRule(MONTHLY, 3),
                                                                                          new SweptRule(YEARLY, 3),
                                                                                          new SweptRule(HOURLY, 30),
                                                                                          new SweptRule(DAILY, 0));

  @Test
  void aDateWithItsOwnRowIsNotCounted() {
    Event series = dailySeries(START, 10);

    // no row: the first date is counted
    assertEquals(date(0), dates(series, List.of(), BEFORE).firstCountedDate(null, null));

    // rows on the first two dates: the third one is the first counted
    assertEquals(date(2),
                 dates(series, List.of(dateRow(series, 0, CONFIRMED), dateRow(series, 1, CANCELLED)), BEFORE)
                                                                                                              .firstCountedDate(null,
                                                                                                                                null));
  }

  @Test
  void aDateOverIsNotCountedADateUnderWayIs() {
    Event series = dailySeries(START, 10);

    // under way: the third date began half an hour ago
    assertEquals(date(2),
                 dates(series, List.of(), START.plusDays(2).plusMinutes(30)).firstCountedDate(null, null));

    // over: the same date, just ended
    assertEquals(date(3), dates(series, List.of(), START.plusDays(2).plus(HOUR)).firstCountedDate(null, null));
  }

  @Test
  void aRangeEndsBeforeItsUntil() {
    Event series = dailySeries(START, 10);
    SeriesDates dates = dates(series, List.of(dateRow(series, 1, CONFIRMED)), BEFORE);

    // the only date of the range has its own row
    assertNull(dates.firstCountedDate(date(1), date(2)));

    // two dates, the second one free
    assertEquals(date(2), dates.firstCountedDate(date(1), date(3)));

    // no until: up to the end of the rule
    assertEquals(date(4), dates.firstCountedDate(date(4), null));

    // from past the last date: nothing
    assertNull(dates.firstCountedDate(date(10), null));
  }

  @Test
  void aDateFarPastTheFirstWindowIsFound() {
    // a yearly series without end whose first date has a row: the next counted date lies a year on
    Event yearly = series(START, HOUR, YEARLY, 0, null);
    SeriesDates datesYearly = dates(yearly, List.of(dateRow(yearly, START, CONFIRMED)), BEFORE);
    // Dates are returned in UTC.
    assertEquals(START.plusYears(1).withZoneSameInstant(ZoneOffset.UTC), datesYearly.firstCountedDate(null, null));
  }

  @Test
  void eachDateOfAnHourlySeriesIsCountedOnItsOwn() {
    // an hourly series: the dates are shorter than the hours between two of them
    Event series = series(START, ofMinutes(30), HOURLY, 5, START.plusHours(4).plusMinutes(30));
    SeriesDates dates = dates(series, List.of(dateRow(series, START.plusHours(1), CONFIRMED)), BEFORE);

    // the second date has its own row: the third one is counted
    assertEquals(START.plusHours(2).withZoneSameInstant(ZoneOffset.UTC),
                 dates.firstCountedDate(START.plusHours(1), null));
  }

  @Test
  void aRowOfADayTheRuleNoLongerGivesIsOverAtTheSeriesTimeOfDay() {
    // a weekly series with a row at 1 in the morning of a day the rule doesn't give:
    // the row is over at the end of the series' time of day on that day
    Event series = series(START, HOUR, WEEKLY, 10, null);
    Event row = dateRow(series, START.plusDays(1).withHour(1), CONFIRMED);

    // The row's own end, 2:00 in the morning, is past both clocks; only the series' end at 10:00
    // decides.
    assertFalse(dates(series, List.of(row), START.plusDays(1).plus(HOUR).minusMinutes(10)).isOver(row));
    assertTrue(dates(series, List.of(row), START.plusDays(1).plus(HOUR)).isOver(row));
  }

  @Test
  void theFirstDateIsReadOverOrNot() {
    // over or not, the first date is the first date
    Event series = dailySeries(START, 10);
    // Thirty days on, all ten dates are over.
    assertEquals(date(0), dates(series, List.of(), START.plusDays(30)).firstDate());
  }

  @Test
  void theAnswerIsReadAtTheNextDateNotCancelled() {
    Event series = dailySeries(START, 10);

    // no row: the first date is read
    assertEquals(date(0), dates(series, List.of(), BEFORE).readDate());

    // the first date with its row, not cancelled: still read
    assertEquals(date(0), dates(series, List.of(dateRow(series, 0, CONFIRMED)), BEFORE).readDate());

    // cancelled: the second one is read
    assertEquals(date(1), dates(series, List.of(dateRow(series, 0, CANCELLED)), BEFORE).readDate());
  }

  @Test
  void aDateMovedEarlierIsTheNextDate() {
    Event series = dailySeries(START, 10);

    // the fourth date moved before the third one: it comes next, read by its id
    Event earlier = dateRow(series, 3, CONFIRMED);
    // The row moves to 6:00 on the third day, three hours before the third date; now is the end of
    // the second date.
    earlier.setStart(START.plusDays(2).minusHours(3));
    earlier.setEnd(earlier.getStart().plus(HOUR));
    earlier.getOccurrence().setDatesModified(true);
    assertEquals(date(3), dates(series, List.of(earlier), START.plusDays(1).plus(HOUR)).readDate());
  }

  @Test
  void theFirstCreatedOfSeveralRowsOfADateIsItsRow() {
    // several rows on a date: the first created represents it, whether it is in place or moved
    Event series = dailySeries(START, 10);
    ZonedDateTime now = START.plusDays(1).plus(HOUR);

    // the third date has two rows, the first created moved later: the fourth date is read
    Event moved = dateRow(series, 2, CONFIRMED);
    // Here the lower id marks the row created first. It is listed after the later row, so the list
    // order is not what picks it.
    moved.setId(10L);
    // The row moves to 12:00 on the sixth day, past the fourth date at 9:00.
    moved.setStart(START.plusDays(5).plusHours(3));
    moved.setEnd(moved.getStart().plus(HOUR));
    moved.getOccurrence().setDatesModified(true);
    Event laterInPlace = dateRow(series, 2, CONFIRMED);
    laterInPlace.setId(20L);
    assertEquals(date(3), dates(series, List.of(laterInPlace, moved), now).readDate());

    // the fifth date has two rows, the first created in place: the later moved one is ignored
    Event firstInPlace = dateRow(series, 4, CONFIRMED);
    firstInPlace.setId(5L);
    Event laterMoved = dateRow(series, 4, CONFIRMED);
    laterMoved.setId(30L);
    // The row moves to 12:00 on the second day. If it were taken, it would come before the third
    // date at 9:00 and be read.
    laterMoved.setStart(START.plusDays(1).plusHours(3));
    laterMoved.setEnd(laterMoved.getStart().plus(HOUR));
    laterMoved.getOccurrence().setDatesModified(true);
    assertEquals(date(2), dates(series, List.of(laterMoved, firstInPlace), now).readDate());
  }

  @Test
  void aDateMovedLaterLeavesItsPlace() {
    // the second date moved past the third one: the third one is read
    Event series = dailySeries(START, 10);
    Event later = dateRow(series, 1, CONFIRMED);
    // The second date moves to 12:00 on the third day, after the third date's 9:00; now is the end
    // of the first date.
    later.setStart(START.plusDays(2).plusHours(3));
    later.setEnd(later.getStart().plus(HOUR));
    later.getOccurrence().setDatesModified(true);
    assertEquals(date(2), dates(series, List.of(later), START.plus(HOUR)).readDate());
  }

  @Test
  void aRowNotMovedIsReadWhereTheRulePutsItsDate() {
    // a row of the second date, never moved, but stored a day early: it is read where the rule puts its date
    ZonedDateTime start = ZonedDateTime.of(2030, 1, 7, 9, 0, 0, 0, ZoneId.of("Australia/Sydney"));
    Event series = series(start, HOUR, DAILY, 10, start.plusDays(9).plus(HOUR));
    Event opened = dateRow(series, start.plusDays(1), CONFIRMED);
    // The row is stored with the first date's times, yet it is not flagged as moved.
    opened.setStart(start);
    opened.setEnd(start.plus(HOUR));
    // Now is half an hour past the end of the first date.
    assertEquals(start.plusDays(1).withZoneSameInstant(ZoneOffset.UTC),
                 dates(series, List.of(opened), start.plusMinutes(90)).readDate());
  }

  @Test
  void anEndedSeriesIsReadAtItsLastDateCarried() {
    Event series = dailySeries(START, 10);

    // now well past: nothing to come, still the last date
    ZonedDateTime afterEnd = START.plusDays(20);
    assertEquals(date(9), dates(series, List.of(), afterEnd).readDate());

    // last date cancelled: the one before it
    assertEquals(date(8), dates(series, List.of(dateRow(series, 9, CANCELLED)), afterEnd).readDate());

    // every date cancelled: still the last date
    List<Event> allCancelled = new ArrayList<>();
    for (int i = 0; i < 10; i++) {
      allCancelled.add(dateRow(series, i, CANCELLED));
    }
    assertEquals(date(9), dates(series, allCancelled, afterEnd).readDate());

    // and so before the series too
    assertEquals(date(9), dates(series, allCancelled, BEFORE).readDate());
  }

  @Test
  void theLastDateOfASeriesEndingOnTheUtcDayBeforeItIsRead() {
    // a series at 8 in the morning in Brisbane: each date falls on the UTC day before
    ZonedDateTime start = ZonedDateTime.of(2030, 1, 7, 8, 0, 0, 0, BRISBANE);
    Event series = series(start, HOUR, DAILY, 3, start.plusDays(2).plus(HOUR));

    // every date cancelled: the last date is read
    List<Event> cancelled = List.of(dateRow(series, start, CANCELLED),
                                    dateRow(series, start.plusDays(1), CANCELLED),
                                    dateRow(series, start.plusDays(2), CANCELLED));
    // Brisbane is ten hours ahead of UTC: the last date, 8:00 on the 9th, is 22:00 UTC on the 8th.
    assertEquals(ZonedDateTime.of(2030, 1, 8, 22, 0, 0, 0, ZoneOffset.UTC),
                 dates(series, cancelled, BEFORE).readDate());
  }

  @Test
  void aDateRunningIntoTheNextDayIsCountedOnce() {
    ZonedDateTime start = ZonedDateTime.of(2030, 1, 7, 10, 0, 0, 0, PARIS);
    Event series = series(start, HOUR, HOURLY, 48, start.plusHours(47).plus(HOUR));
    // The 48 hourly dates, many of them past midnight, are each counted once; the range from 12
    // hours on, up to but not including 36, holds 24.
    assertEquals(48, dates(series, List.of(), BEFORE).countCountedDates(null, null));
    assertEquals(24,
                 dates(series, List.of(), BEFORE).countCountedDates(start.plusHours(12).withZoneSameInstant(ZoneOffset.UTC),
                                                                    start.plusHours(36).withZoneSameInstant(ZoneOffset.UTC)));
  }

  @Test
  void theRowsOfTheDatesAreReadOnceWhenNeeded() {
    Event series = dailySeries(START, 10);
    // An array is used so the lambda can count its calls.
    int[] reads = { 0 };
    Supplier<List<Event>> reader = () -> {
      reads[0]++;
      return List.of(dateRow(series, 0, CONFIRMED));
    };
    SeriesDates dates = new SeriesDates(series, reader, BEFORE);

    // nothing read as long as no query is made
    assertEquals(0, reads[0]);

    // two queries: the rows are read once
    assertEquals(date(1), dates.firstCountedDate(null, null));
    assertEquals(date(1), dates.firstCountedDate(date(1), null));
    assertEquals(1, reads[0]);
  }

  @Test
  void anEndedSeriesIsReadBackPastSeveralWindows() {
    // a yearly series ended a year ago, its last date cancelled: the one before it is read
    Event series = series(START, HOUR, YEARLY, 3, START.plusYears(2).plus(HOUR));
    // The dates fall in 2030, 2031 and 2032; now is in 2033.
    assertEquals(START.plusYears(1).withZoneSameInstant(ZoneOffset.UTC),
                 dates(series,
                       List.of(dateRow(series, START.plusYears(2), CANCELLED)),
                       START.plusYears(3)).readDate());
  }

  /**
   * Every query of the model, across zones, times of day, rules, rows, id forms
   * and clocks, held to a reference built from every date of the rule read at
   * once with {@link Utils#getOccurrences}.
   */
  @Test
  void theDatesFoundAreThoseOfTheWholeRuleReadAtOnce() {
    List<String> mismatches = new ArrayList<>();
    int checks = 0;

    for (ZoneId zone : SWEPT_ZONES) {
      for (LocalDate firstDay : sweptFirstDays(zone)) {
        for (LocalTime time : SWEPT_TIMES) {
          for (SweptRule rule : SWEPT_RULES) {
            // an all-day series has no hourly rule
            if (time == null && rule.frequency() == HOURLY) {
              continue;
            }
            Event series = sweptSeries(zone, firstDay, time, rule);
            // every date of the rule, read from the day before the first one
            LocalDate windowEnd = firstDay.plus(rule.count() > 0 ? Period.ofYears(4) : Period.ofDays(120));
            List<Event> wholeRule = Utils.getOccurrences(series, firstDay.minusDays(1), windowEnd, 0);

            // An endless rule takes its sixth date as the last, giving mid 2. DAILY 6 gives last 5
            // and mid 2 as well; HOURLY 30 gives last 29 and mid 14.
            int last = rule.count() > 0 ? wholeRule.size() - 1 : 5;
            int mid = last / 2;
            List<ZonedDateTime> ids = wholeRule.stream().map(date -> normalisedId(series, date)).toList();
            List<ZonedDateTime> starts = wholeRule.stream().map(date -> dateStart(series, date)).toList();
            List<ZonedDateTime> ends = wholeRule.stream().map(date -> dateEnd(series, date)).toList();

            // the ranges: all, from the second date, up to the middle one, the middle one alone
            List<ZonedDateTime[]> ranges = List.of(new ZonedDateTime[] { null, null },
                                                   new ZonedDateTime[] { ids.get(1), null },
                                                   new ZonedDateTime[] { null, ids.get(mid) },
                                                   new ZonedDateTime[] { ids.get(mid), ids.get(mid + 1) });

            // the clocks: before the series, before the end of the middle date, at its end, a day past the last date
            List<ZonedDateTime> nows = List.of(wholeRule.get(0).getStart().minusDays(3),
                                               ends.get(mid).minusMinutes(10),
                                               ends.get(mid),
                                               ends.get(last).plusDays(1));

            for (Map<Integer, SweptRow> rows : sweptRows(rule, wholeRule.size(), mid, last)) {
              for (int n = 0; n < nows.size(); n++) {
                ZonedDateTime now = nows.get(n);
                // The first clock tries every id form; each later clock takes one, 1, 2 and 0 in
                // turn, so all three forms meet a clock past the start without tripling the
                // checks.
                for (int form : (n == 0 ? List.of(0, 1, 2) : List.of(n % 3))) {
                  List<Event> dateRows = rows.entrySet()
                                             .stream()
                                             .map(row -> sweptRow(series,
                                                                  wholeRule.get(row.getKey()),
                                                                  row.getKey(),
                                                                  form,
                                                                  row.getValue()))
                                             .toList();
                  SeriesDates dates = dates(series, dateRows, now);
                  String label = zone
                      + " "
                      + firstDay
                      + " "
                      + (time == null ? "all-day" : time)
                      + " "
                      + rule
                      + ", rows "
                      + rows
                      + " from id form "
                      + form
                      + ", now "
                      + now.withZoneSameInstant(ZoneOffset.UTC);
                  checks += 2;
                  // The first date is the rule's first, whatever the rows and the clock.
                  check(mismatches, label + ": first date", ids.get(0), dates.firstDate());
                  check(mismatches,
                        label + ": date read",
                        expectedReadDate(series, starts, ends, ids, rows, now),
                        dates.readDate());

                  for (ZonedDateTime[] range : ranges) {
                    checks += 2;
                    // with no until, the dates of an endless rule are not counted: -1
                    check(mismatches,
                          label + ": first counted date of [" + range[0] + ", " + range[1] + ")",
                          expectedFirstCountedDate(ends, ids, rows, now, range[0], range[1]),
                          dates.firstCountedDate(range[0], range[1]));
                    check(mismatches,
                          label + ": counted dates of [" + range[0] + ", " + range[1] + ")",
                          range[1] == null && rule.count() <= 0 ? -1
                                                                : expectedCountedDates(ends,
                                                                                       ids,
                                                                                       rows,
                                                                                       now,
                                                                                       range[0],
                                                                                       range[1]),
                          dates.countCountedDates(range[0], range[1]));
                  }

                  // each row is over once its end, moved or not, is past
                  List<Map.Entry<Integer, SweptRow>> sweptRows = List.copyOf(rows.entrySet());
                  for (int r = 0; r < sweptRows.size(); r++) {
                    int index = sweptRows.get(r).getKey();
                    int movedDays = sweptRows.get(r).getValue().movedDays();
                    ZonedDateTime end = movedDays == 0 ? ends.get(index)
                                                       : movedDates(series, starts.get(index), ends.get(index),
                                                                    movedDays)[1];
                    // A row whose end equals now is over.
                    boolean over = !end.isAfter(now);
                    checks++;
                    // The index r pairs a row with its map entry because both lists follow the
                    // iteration order of the same unmodified map.
                    if (dates.isOver(dateRows.get(r)) != over) {
                      mismatches.add(label
                          + ": row of date "
                          + index
                          + " "
                          + (over ? "over" : "not over")
                          + " expected, its end "
                          + end);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    // Only the first ten mismatches are listed; the message gives their total against the checks
    // made.
    assertEquals(List.of(), mismatches.stream().limit(10).toList(), mismatches.size() + " of " + checks + " checks differ");
  }

  private static SeriesDates dates(Event series, List<Event> dateRows, ZonedDateTime now) {
    // Every read returns the same list.
    return new SeriesDates(series, () -> dateRows, now);
  }

  /** The id, in UTC, of a date of the daily series from {@link #START}. */
  private static ZonedDateTime date(int index) {
    return START.plusDays(index).withZoneSameInstant(ZoneOffset.UTC);
  }

  private static Event dailySeries(ZonedDateTime start, int count) {
    // The series ends with its last date: 10 dates end at START plus nine days and an hour.
    return series(start, HOUR, DAILY, count, start.plusDays(count - 1).plus(HOUR));
  }

  private static Event series(ZonedDateTime start,
                              Duration length,
                              EventRecurrenceFrequency frequency,
                              int count,
                              ZonedDateTime lastEnd) {
    Event series = new Event();
    series.setId(1L);
    series.setSummary("series");
    series.setTimeZoneId(start.getZone());
    series.setStart(start);
    series.setEnd(start.plus(length));
    series.setStatus(CONFIRMED);

    EventRecurrence recurrence = new EventRecurrence();
    recurrence.setFrequency(frequency);
    recurrence.setInterval(1);
    recurrence.setCount(count);
    // The overall end is held in UTC.
    recurrence.setOverallEnd(lastEnd == null ? null : lastEnd.withZoneSameInstant(ZoneOffset.UTC));
    series.setRecurrence(recurrence);
    return series;
  }

  /** A row of the date the given number of days after the start of the series. */
  private static Event dateRow(Event series, int index, EventStatus status) {
    return dateRow(series, series.getStart().plusDays(index), status);
  }

  private static Event dateRow(Event series, ZonedDateTime start, EventStatus status) {
    Event row = new Event();
    // The id grows with the start, so rows of different dates differ. Two rows of one date share
    // an id unless a test sets it.
    row.setId(100 + start.toEpochSecond());
    row.setParentId(series.getId());
    row.setSummary(series.getSummary());
    row.setTimeZoneId(series.getTimeZoneId());
    row.setStart(start);
    row.setEnd(start.plus(Duration.between(series.getStart(), series.getEnd())));
    row.setStatus(status);
    // The row is stored with its id in UTC and is not flagged as moved; a test that moves a row
    // sets its dates modified afterwards.
    row.setOccurrence(new EventOccurrence(start.withZoneSameInstant(ZoneOffset.UTC), true, false));
    return row;
  }

  /**
   * The days before the first two offset transitions of the zone within a year
   * from {@link #BEFORE}, or the day of {@link #START} for a zone without any.
   */
  private static List<LocalDate> sweptFirstDays(ZoneId zone) {
    List<LocalDate> days = new ArrayList<>();
    Instant instant = BEFORE.toInstant();
    for (int i = 0; i < 2; i++) {
      ZoneOffsetTransition transition = zone.getRules().nextTransition(instant);
      // Only changes within a year from BEFORE are taken; a zone with none there keeps the day of
      // START.
      if (transition == null || transition.getInstant().isAfter(BEFORE.plusYears(1).toInstant())) {
        break;
      }
      // The series begins the day before the local day of the change, so its first dates cross it.
      days.add(transition.getDateTimeBefore().toLocalDate().minusDays(1));
      // The next search starts from this change, so the second day found belongs to the following
      // change.
      instant = transition.getInstant();
    }
    if (days.isEmpty()) {
      days.add(START.toLocalDate());
    }
    return days;
  }

  private static Event sweptSeries(ZoneId zone, LocalDate firstDay, LocalTime time, SweptRule rule) {
    Event series = new Event();
    series.setId(1L);
    series.setSummary("series");
    series.setTimeZoneId(zone);
    series.setAllDay(time == null);
    if (time == null) {
      // an all-day date lasts a day, two for the weekly rule
      series.setStart(firstDay.atStartOfDay(ZoneOffset.UTC));
      // This is the day after the last day, less a second: the last second of the first day, or of
      // the second day for the weekly rule.
      series.setEnd(series.getStart().plusDays(rule.frequency() == WEEKLY ? 2 : 1).minusSeconds(1));
    } else {
      series.setStart(ZonedDateTime.of(firstDay, time, zone));
      // Hourly dates last half an hour, so each ends before the next begins.
      series.setEnd(series.getStart().plus(rule.frequency() == HOURLY ? ofMinutes(30) : HOUR));
    }
    series.setStatus(CONFIRMED);

    EventRecurrence recurrence = new EventRecurrence();
    recurrence.setFrequency(rule.frequency());
    recurrence.setInterval(1);
    recurrence.setCount(rule.count());
    series.setRecurrence(recurrence);
    if (rule.count() > 0) {
      List<Event> dates = Utils.getOccurrences(series, firstDay.minusDays(1), firstDay.plusYears(4), 0);
      ZonedDateTime lastEnd = dates.get(dates.size() - 1).getEnd();
      // the rule ends with its last date, at the last second of its day for an all-day series
      recurrence.setOverallEnd(time == null ? lastEnd.toLocalDate().plusDays(1).atStartOfDay(zone).minusSeconds(1)
                                            : lastEnd.withZoneSameInstant(zone));
    } else {
      // a rule without count ends ten years on
      recurrence.setOverallEnd(time == null ? firstDay.plusYears(10).plusDays(1).atStartOfDay(zone).minusSeconds(1)
                                            : series.getStart().plusYears(10).withZoneSameInstant(zone));
    }
    return series;
  }

  /**
   * The sets of rows swept, by index of date: none, the first two confirmed,
   * the second and the last cancelled, the middle and the last confirmed, the
   * middle moved a day later, the first cancelled with the last moved a day
   * earlier, and for a rule with a count every date cancelled.
   */
  private static List<Map<Integer, SweptRow>> sweptRows(SweptRule rule, int size, int mid, int last) {
    SweptRow confirmed = new SweptRow(CONFIRMED, 0);
    SweptRow cancelled = new SweptRow(CANCELLED, 0);

    // Map.of rejects a repeated key, so these sets need last above 1 and mid below last. A rule
    // with a count of 3 gives last 2 and mid 1, the least that holds.
    List<Map<Integer, SweptRow>> rows = new ArrayList<>(List.of(
                                                                Map.of(),
                                                                Map.of(0, confirmed, 1, confirmed),
                                                                Map.of(1, cancelled, last, cancelled),
                                                                Map.of(mid, confirmed, last, confirmed),
                                                                Map.of(mid, new SweptRow(CONFIRMED, 1)),
                                                                Map.of(0, cancelled, last, new SweptRow(CONFIRMED, -1))));
    // When every date is cancelled, the reference falls back to the last id read. That id is the
    // rule's last date only when the rule has a count.
    if (rule.count() > 0) {
      Map<Integer, SweptRow> everyDateCancelled = new HashMap<>();
      for (int i = 0; i < size; i++) {
        everyDateCancelled.put(i, cancelled);
      }
      rows.add(everyDateCancelled);
    }
    return rows;
  }

  private static Event sweptRow(Event series, Event date, int index, int form, SweptRow swept) {
    Event row = new Event();
    row.setId(100 + date.getStart().toEpochSecond());
    row.setParentId(series.getId());
    row.setSummary(series.getSummary());
    row.setTimeZoneId(series.getTimeZoneId());
    row.setAllDay(series.isAllDay());
    if (swept.movedDays() != 0) {
      ZonedDateTime[] moved = movedDates(series, dateStart(series, date), dateEnd(series, date), swept.movedDays());
      if (series.isAllDay()) {
        // A moved all-day row is stored at UTC midnights like the series, ending on the last
        // second of its last day.
        row.setStart(moved[0].toLocalDate().atStartOfDay(ZoneOffset.UTC));
        row.setEnd(moved[1].toLocalDate().atStartOfDay(ZoneOffset.UTC).plusDays(1).minusSeconds(1));
      } else {
        row.setStart(moved[0].withZoneSameInstant(ZoneOffset.UTC));
        row.setEnd(moved[1].withZoneSameInstant(ZoneOffset.UTC));
      }
    } else if (series.isAllDay()) {
      row.setStart(date.getStart().toLocalDate().atStartOfDay(ZoneOffset.UTC));
      row.setEnd(dateEnd(series, date).toLocalDate().atStartOfDay(ZoneOffset.UTC).plusDays(1).minusSeconds(1));
    } else if (index % 2 == 0) {
      // even dates: the row at the date's own time
      row.setStart(date.getStart().withZoneSameInstant(ZoneOffset.UTC));
      row.setEnd(date.getEnd().withZoneSameInstant(ZoneOffset.UTC));
    } else {
      // odd dates: the row at the series' time of day, on the day of the date's id
      ZonedDateTime seriesStart = series.getStart().withZoneSameInstant(series.getTimeZoneId());
      ZonedDateTime id = normalisedId(series, date);
      // The day is set last, so a clamp of the day by withMonth, from a 31st into a shorter month,
      // is undone.
      ZonedDateTime anchored = seriesStart.withYear(id.getYear())
                                          .withMonth(id.getMonthValue())
                                          .withDayOfMonth(id.getDayOfMonth())
                                          .withHour(seriesStart.getHour())
                                          .withMinute(seriesStart.getMinute());
      row.setStart(anchored.withZoneSameInstant(ZoneOffset.UTC));
      row.setEnd(anchored.plus(Duration.between(series.getStart(), series.getEnd())).withZoneSameInstant(ZoneOffset.UTC));
    }
    row.setStatus(swept.status());
    // Adding the index turns the form from row to row, so one set of rows mixes stored id forms:
    // with form 0, date 0 is stored normalised and date 1 as the rule gives it.
    row.setOccurrence(new EventOccurrence(storedId(series, date, (index + form) % 3, swept), true, swept.movedDays() != 0));

    return row;
  }

  /**
   * The id stored on a row of the date, in the given form: 0 normalised, 1 as
   * the rule gives it, 2 the start of the date's day for an all-day series, the
   * date's day at 1 in the morning where that names the date alone, else as
   * the rule gives it.
   */
  private static ZonedDateTime storedId(Event series, Event date, int form, SweptRow swept) {
    if (form == 0) {
      return normalisedId(series, date);
    } else if (form == 1) {
      return date.getOccurrence().getId();
    } else if (series.isAllDay()) {
      return dateStart(series, date).withZoneSameInstant(ZoneOffset.UTC);
    } else if (swept.movedDays() == 0 && !Utils.hasSeveralDatesADay(series.getRecurrence())) {
      return date.getStart().with(LocalTime.of(1, 0)).withZoneSameInstant(ZoneOffset.UTC);
    } else {
      return date.getOccurrence().getId();
    }
  }

  /** The dates of a date moved on by the row by the given number of days. */
  private static ZonedDateTime[] movedDates(Event series, ZonedDateTime start, ZonedDateTime end, int days) {
    if (series.isAllDay()) {
      ZoneId zone = series.getTimeZoneId();
      // The end is the last second of the moved last day: an end on the 8th moved one day gives
      // 23:59:59 on the 9th.
      return new ZonedDateTime[] { start.toLocalDate().plusDays(days).atStartOfDay(zone),
                                   end.toLocalDate().plusDays(days + 1).atStartOfDay(zone).minusSeconds(1) };
    } else {
      // also two hours for each day moved
      return new ZonedDateTime[] { start.plusDays(days).plusHours(2 * days), end.plusDays(days).plusHours(2 * days) };
    }
  }

  /**
   * The start of a date: midnight of its day in the series' zone for an
   * all-day series, else its own start.
   */
  private static ZonedDateTime dateStart(Event series, Event date) {
    return series.isAllDay() ? date.getStart().toLocalDate().atStartOfDay(series.getTimeZoneId())
                             : date.getStart();
  }

  /**
   * The end of a date: the last second of its last day in the series' zone for
   * an all-day series, else its own end.
   */
  private static ZonedDateTime dateEnd(Event series, Event date) {
    if (series.isAllDay()) {
      // Days are counted from the stored UTC days of the series. The weekly all-day series, from
      // 00:00 on one day to 23:59:59 on the next, gives 2.
      long days = ChronoUnit.DAYS.between(series.getStart().toLocalDate(), series.getEnd().toLocalDate()) + 1;
      // This is the last second of the date's last day in the series' zone: a two-day date from
      // the 8th ends at 23:59:59 on the 9th.
      return date.getStart().toLocalDate().plusDays(days).atStartOfDay(series.getTimeZoneId()).minusSeconds(1);
    } else {
      return date.getEnd();
    }
  }

  /** The id of the date, normalised as the model does. */
  private static ZonedDateTime normalisedId(Event series, Event date) {
    return Utils.getOccurrenceId(series.isAllDay(), date.getOccurrence().getId(), series.getTimeZoneId());
  }

  /**
   * The reference for {@link SeriesDates#firstCountedDate}: the first date
   * without a row, not over, in the range.
   */
  private static ZonedDateTime expectedFirstCountedDate(List<ZonedDateTime> ends,
                                                        List<ZonedDateTime> ids,
                                                        Map<Integer, SweptRow> rows,
                                                        ZonedDateTime now,
                                                        ZonedDateTime from,
                                                        ZonedDateTime until) {
    for (int i = 0; i < ends.size(); i++) {
      ZonedDateTime id = ids.get(i);
      // Any row takes its date out, whatever its status or place. The range is [from, until).
      if (!rows.containsKey(i)
          && ends.get(i).isAfter(now)
          && (from == null || !id.isBefore(from))
          && (until == null || id.isBefore(until))) {
        return id;
      }
    }
    return null;
  }

  private static int expectedCountedDates(List<ZonedDateTime> ends,
                                          List<ZonedDateTime> ids,
                                          Map<Integer, SweptRow> rows,
                                          ZonedDateTime now,
                                          ZonedDateTime from,
                                          ZonedDateTime until) {
    int count = 0;
    for (int i = 0; i < ends.size(); i++) {
      ZonedDateTime id = ids.get(i);
      if (!rows.containsKey(i)
          && ends.get(i).isAfter(now)
          && (from == null || !id.isBefore(from))
          && (until == null || id.isBefore(until))) {
        count++;
      }
    }
    return count;
  }

  /**
   * The reference for {@link SeriesDates#readDate}: the dates not cancelled,
   * moved ones at their new place, sorted by start, in place before moved at
   * the same start. The first not over is read; else the last one carried, or
   * the last date of the rule when none is.
   */
  private static ZonedDateTime expectedReadDate(Event series,
                                                List<ZonedDateTime> starts,
                                                List<ZonedDateTime> ends,
                                                List<ZonedDateTime> ids,
                                                Map<Integer, SweptRow> rows,
                                                ZonedDateTime now) {
    List<CarriedDate> carried = new ArrayList<>();
    for (int i = 0; i < ends.size(); i++) {
      SweptRow row = rows.get(i);
      // A cancelled row drops its date, moved or not. A moved row not cancelled is carried at its
      // new place under its old id.
      if (row == null || (row.status() != CANCELLED && row.movedDays() == 0)) {
        // no row, or a row in place: the date where the rule puts it
        carried.add(new CarriedDate(starts.get(i), ends.get(i), ids.get(i), true));
      } else if (row.status() != CANCELLED) {
        ZonedDateTime[] moved = movedDates(series, starts.get(i), ends.get(i), row.movedDays());
        carried.add(new CarriedDate(moved[0], moved[1], ids.get(i), false));
      }
    }
    // Dates are sorted by instant, then in place before moved: false sorts first, and !inPlace is
    // false for a date in place.
    carried.sort(comparing((CarriedDate date) -> date.start().toInstant()).thenComparing(date -> !date.inPlace()));

    CarriedDate last = null;
    for (CarriedDate date : carried) {
      if (date.end().isAfter(now)) {
        return date.id();
      }
      // Only a strictly later start replaces the last one, so among dates starting together the
      // date in place, sorted first, stays the last carried.
      if (last == null || date.start().isAfter(last.start())) {
        last = date;
      }
    }
    // With every date cancelled nothing is carried, and the rule's last date is read.
    return last == null ? ids.get(ids.size() - 1) : last.id();
  }

  /** A date as carried: its start, its end, its id, and whether it is in place. */
  private record CarriedDate(ZonedDateTime start, ZonedDateTime end, ZonedDateTime id, boolean inPlace) {
  }

  private static void check(List<String> mismatches, String label, ZonedDateTime expected, ZonedDateTime found) {
    // isEqual compares instants, so an expected id in one zone matches the same instant found in
    // UTC.
    boolean same = expected == null ? found == null : found != null && expected.isEqual(found);
    if (!same) {
      mismatches.add(label + ": " + expected + " expected, " + found + " found");
    }
  }

  private static void check(List<String> mismatches, String label, int expected, int found) {
    if (expected != found) {
      mismatches.add(label + ": " + expected + " expected, " + found + " found");
    }
  }

  /** @param count 0 for a rule without count. */
  private record SweptRule(EventRecurrenceFrequency frequency, int count) {
  }

  /**
   * @param status    the status of the row.
   * @param movedDays the days the row moves its date by, 0 for none.
   */
  private record SweptRow(EventStatus status, int movedDays) {
  }

}
