package org.welvelix.agenda.util;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import org.welvelix.agenda.constant.EventRecurrenceFrequency;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventConference;
import org.welvelix.agenda.model.EventOccurrence;
import org.welvelix.agenda.model.EventRecurrence;
import org.welvelix.commons.api.notification.plugin.NotificationPluginUtils;

/**
 * Computes the dates of a series from its rule. The rule runs on the wall clock of the series
 * zone; an all-day date starts at the beginning of its day there.
 */
public class Utils {

  /** Schemes of links which run a script when clicked. */
  private static final Set<String> SCRIPT_SCHEMES = Set.of("javascript", "vbscript", "data");

  private Utils() {
  }

  /**
   * @return true when the link runs a script when clicked, whatever its case and the blanks or control characters a
   *         browser would ignore inside it
   */
  public static boolean isScriptUrl(String url) {
    if (url == null) {
      return false;
    }
    String link = url.replaceAll("[\\s\\p{Cntrl}]", "").toLowerCase(Locale.ROOT);
    int schemeEnd = link.indexOf(':');
    return schemeEnd > 0 && SCRIPT_SCHEMES.contains(link.substring(0, schemeEnd));
  }

  /**
   * @throws IllegalArgumentException when one of the conferences has a link which runs a script
   */
  public static void checkConferenceUrls(List<EventConference> conferences) {
    if (conferences != null && conferences.stream().anyMatch(conference -> isScriptUrl(conference.getUrl()))) {
      throw new IllegalArgumentException("agenda.conferenceUrlNotAllowed");
    }
  }

  /**
   * @param series a series
   * @param from first day, in the series zone
   * @param to last day, in the series zone
   * @param limit the most dates returned, 0 for all
   * @return the dates of the series on those days, each with its start, end and occurrence id
   */
  public static List<Event> getOccurrences(Event series, LocalDate from, LocalDate to, int limit) {
    ZoneId zone = getZone(series);
    List<Event> occurrences = new ArrayList<>();
    forEachDate(series, start -> {
      LocalDate day = start.withZoneSameInstant(zone).toLocalDate();
      if (day.isAfter(to)) {
        return false;
      }
      if (!day.isBefore(from)) {
        occurrences.add(toOccurrence(series, start, zone));
      }
      return limit <= 0 || occurrences.size() < limit;
    });
    return occurrences;
  }

  /**
   * @param series a series
   * @param from start of the period
   * @param to end of the period
   * @param zone the zone of the dates returned
   * @param limit the most dates returned, 0 for all
   * @return the dates of the series lasting into the period, one starting at its end included
   */
  public static List<Event> getOccurrences(Event series, ZonedDateTime from, ZonedDateTime to, ZoneId zone, int limit) {
    List<Event> occurrences = new ArrayList<>();
    Duration length = getLength(series);
    forEachDate(series, start -> {
      if (start.isAfter(to)) {
        return false;
      }
      if (start.plus(length).isAfter(from)) {
        occurrences.add(toOccurrence(series, start, zone == null ? getZone(series) : zone));
      }
      return limit <= 0 || occurrences.size() < limit;
    });
    return occurrences;
  }

  /**
   * @param recurrence a rule
   * @return whether the rule gives several dates on one day
   */
  public static boolean hasSeveralDatesADay(EventRecurrence recurrence) {
    return recurrence != null
        && (recurrence.getFrequency() == EventRecurrenceFrequency.HOURLY || size(recurrence.getByHour()) > 1
            || size(recurrence.getByMinute()) > 1 || size(recurrence.getBySecond()) > 1);
  }

  /**
   * Tells whether two identifiers name the same date of a series. A series of several dates a day
   * names each by its instant; any other by its day in the series zone, an all-day identifier at a
   * UTC midnight naming its UTC day.
   *
   * @param series a series
   * @param occurrenceId an identifier
   * @param otherOccurrenceId another identifier
   * @return whether they name the same date
   */
  public static boolean isSameDate(Event series, ZonedDateTime occurrenceId, ZonedDateTime otherOccurrenceId) {
    if (hasSeveralDatesADay(series.getRecurrence())) {
      return occurrenceId.toInstant().equals(otherOccurrenceId.toInstant());
    }
    return getSeriesDate(series, occurrenceId).equals(getSeriesDate(series, otherOccurrenceId));
  }

  /**
   * @param series a series
   * @param dateRows the rows of its dates
   * @param occurrenceId an identifier of one of its dates
   * @return the row of that date, the first stored when it has several, null when it has none
   */
  public static Event findDateRow(Event series, List<Event> dateRows, ZonedDateTime occurrenceId) {
    return dateRows.stream()
                   .filter(row -> isSameDate(series, row.getOccurrence().getId(), occurrenceId))
                   .min(Comparator.comparingLong(Event::getId))
                   .orElse(null);
  }

  /**
   * @param series a series
   * @param from the first instant searched, null for the first date
   * @param until the instant the search stops at, excluded, null for none
   * @param matching what the date must be
   * @return the first date of the series in the range that matches, null when none
   */
  public static Event findDate(Event series, ZonedDateTime from, ZonedDateTime until, Predicate<Event> matching) {
    List<Event> found = new ArrayList<>();
    // A rule with no end that never matches stops a hundred years on.
    ZonedDateTime searchEnd = ZonedDateTime.now().plusYears(100);
    forEachDate(series, start -> {
      if (until != null && !start.isBefore(until)) {
        return false;
      }
      if (from == null || !start.isBefore(from)) {
        Event date = toOccurrence(series, start, start.getZone());
        if (matching.test(date)) {
          found.add(date);
          return false;
        }
      }
      return start.isBefore(searchEnd);
    });
    return found.isEmpty() ? null : found.get(0);
  }

  /**
   * @param series a series
   * @param occurrenceId an identifier
   * @return the date of the series it names as the rule gives it, null when it names none
   */
  public static Event getRuleDate(Event series, ZonedDateTime occurrenceId) {
    LocalDate day = getSeriesDate(series, occurrenceId);
    return getOccurrences(series, day.minusDays(1), day.plusDays(1), 0).stream()
                                                                       .filter(date -> isSameDate(series,
                                                                                                  date.getOccurrence().getId(),
                                                                                                  occurrenceId))
                                                                       .findFirst()
                                                                       .orElse(null);
  }

  /**
   * @param series a series
   * @param occurrenceId an identifier of one of its dates
   * @return the day of that date in the series zone
   */
  public static LocalDate getSeriesDate(Event series, ZonedDateTime occurrenceId) {
    ZonedDateTime utc = occurrenceId.withZoneSameInstant(ZoneOffset.UTC);
    if (series.isAllDay() && utc.toLocalTime().equals(LocalTime.MIDNIGHT)) {
      return utc.toLocalDate();
    }
    return occurrenceId.withZoneSameInstant(getZone(series)).toLocalDate();
  }

  /**
   * Names a date in one form, whatever form it is stored in: its instant in UTC, the start of its
   * day in the series zone for an all-day date.
   *
   * @param allDay whether the series is all-day
   * @param occurrenceId an identifier of a date, an all-day one at a UTC midnight naming its UTC day
   * @param zone the series zone
   * @return the identifier in UTC
   */
  public static ZonedDateTime getOccurrenceId(boolean allDay, ZonedDateTime occurrenceId, ZoneId zone) {
    ZonedDateTime utc = occurrenceId.withZoneSameInstant(ZoneOffset.UTC);
    if (!allDay) {
      return utc;
    }
    LocalDate day = utc.toLocalTime().equals(LocalTime.MIDNIGHT) ? utc.toLocalDate()
                                                                 : occurrenceId.withZoneSameInstant(zone).toLocalDate();
    return day.atStartOfDay(zone).withZoneSameInstant(ZoneOffset.UTC);
  }

  /**
   * @param userName a user name
   * @return the language the user reads the platform in, blank when they chose none
   */
  public static String getUserLanguage(String userName) {
    return NotificationPluginUtils.getLanguage(userName);
  }

  /**
   * @param event an event
   * @return the zone of its wall clock
   */
  public static ZoneId getZone(Event event) {
    if (event.getTimeZoneId() != null) {
      return event.getTimeZoneId();
    }
    return event.getStart() == null ? ZoneOffset.UTC : event.getStart().getZone();
  }

  /**
   * Calls the consumer with each start of the series, in order, until it returns false or the rule
   * ends.
   */
  private static void forEachDate(Event series, Predicate<ZonedDateTime> consumer) {
    EventRecurrence recurrence = series.getRecurrence();
    if (series.getStart() == null) {
      return;
    }
    ZoneId zone = getZone(series);
    if (recurrence == null) {
      consumer.test(series.isAllDay() ? series.getStart().toLocalDate().atStartOfDay(zone) : series.getStart());
      return;
    }
    LocalDateTime first = series.isAllDay() ? series.getStart().toLocalDate().atStartOfDay()
                                            : series.getStart().withZoneSameInstant(zone).toLocalDateTime();
    EventRecurrenceFrequency frequency = recurrence.getFrequency() == null ? EventRecurrenceFrequency.DAILY
                                                                           : recurrence.getFrequency();
    int interval = Math.max(1, recurrence.getInterval());
    int produced = 0;
    ZonedDateTime previous = null;
    for (long period = 0;; period++) {
      for (LocalDateTime time : periodTimes(series.isAllDay(), next(first, frequency, period * interval), frequency, recurrence)) {
        if (time.isBefore(first)) {
          continue;
        }
        if ((recurrence.getUntil() != null && time.toLocalDate().isAfter(recurrence.getUntil()))
            || (recurrence.getCount() > 0 && produced >= recurrence.getCount())) {
          return;
        }
        ZonedDateTime start = series.isAllDay() ? time.toLocalDate().atStartOfDay(zone) : time.atZone(zone);
        // A time skipped by a change of offset lands on the next one: it gives no date of its own.
        if (previous != null && !start.isAfter(previous)) {
          continue;
        }
        previous = start;
        produced++;
        if (!consumer.test(start)) {
          return;
        }
      }
    }
  }

  private static LocalDateTime next(LocalDateTime first, EventRecurrenceFrequency frequency, long steps) {
    return switch (frequency) {
    case HOURLY -> first.plusHours(steps);
    case WEEKLY -> first.plusWeeks(steps);
    case MONTHLY -> first.plusMonths(steps);
    case YEARLY -> first.plusYears(steps);
    default -> first.plusDays(steps);
    };
  }

  private static List<LocalDateTime> periodTimes(boolean allDay,
                                                 LocalDateTime periodStart,
                                                 EventRecurrenceFrequency frequency,
                                                 EventRecurrence recurrence) {
    List<LocalDateTime> days = periodDays(periodStart, frequency, recurrence);
    if (allDay) {
      return days;
    }
    List<Integer> hours = frequency == EventRecurrenceFrequency.HOURLY ? List.of(periodStart.getHour())
                                                                       : values(recurrence.getByHour(), periodStart.getHour());
    List<Integer> minutes = values(recurrence.getByMinute(), periodStart.getMinute());
    List<Integer> seconds = values(recurrence.getBySecond(), periodStart.getSecond());
    List<LocalDateTime> times = new ArrayList<>();
    for (LocalDateTime day : days) {
      for (int hour : hours) {
        for (int minute : minutes) {
          for (int second : seconds) {
            times.add(day.withHour(hour).withMinute(minute).withSecond(second));
          }
        }
      }
    }
    times.sort(null);
    return times;
  }

  /**
   * @return the days of one period of the rule, at the time of its start, in order: the weekdays
   *         it names in the week, weeks starting on Monday, the days it names in the month, or the
   *         days and months it names in the year; else the start of the period alone
   */
  private static List<LocalDateTime> periodDays(LocalDateTime periodStart,
                                                EventRecurrenceFrequency frequency,
                                                EventRecurrence recurrence) {
    List<LocalDateTime> days = new ArrayList<>();
    if (frequency == EventRecurrenceFrequency.WEEKLY && size(recurrence.getByDay()) > 0) {
      LocalDateTime monday = periodStart.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
      recurrence.getByDay().forEach(day -> days.add(monday.plusDays(getWeekday(day).ordinal())));
    } else if ((frequency == EventRecurrenceFrequency.MONTHLY && size(recurrence.getByMonthDay()) > 0)
        || (frequency == EventRecurrenceFrequency.YEARLY
            && (size(recurrence.getByMonth()) > 0 || size(recurrence.getByMonthDay()) > 0))) {
      List<Integer> months = frequency == EventRecurrenceFrequency.MONTHLY ? List.of(periodStart.getMonthValue())
                                                                           : values(recurrence.getByMonth(),
                                                                                    periodStart.getMonthValue());
      for (int month : months) {
        YearMonth yearMonth = YearMonth.of(periodStart.getYear(), month);
        values(recurrence.getByMonthDay(), periodStart.getDayOfMonth()).stream()
                                                                      .filter(yearMonth::isValidDay)
                                                                      .forEach(day -> days.add(yearMonth.atDay(day)
                                                                                                        .atTime(periodStart.toLocalTime())));
      }
    } else {
      days.add(periodStart);
    }
    return days.stream().distinct().sorted().toList();
  }

  /**
   * @param day a weekday of a rule, such as MO, or 2MO for a weekday in the month
   * @return the weekday it names
   */
  private static DayOfWeek getWeekday(String day) {
    String code = day.substring(day.length() - 2);
    return Arrays.stream(DayOfWeek.values())
                 .filter(weekday -> weekday.name().startsWith(code))
                 .findFirst()
                 .orElseThrow(() -> new IllegalArgumentException("Unknown weekday " + day));
  }

  private static Event toOccurrence(Event series, ZonedDateTime start, ZoneId zone) {
    Event occurrence = series.clone();
    occurrence.setId(0);
    occurrence.setParentId(series.getId());
    occurrence.setRecurrence(null);
    occurrence.setStart(start.withZoneSameInstant(zone));
    occurrence.setEnd(start.plus(getLength(series)).withZoneSameInstant(zone));
    occurrence.setOccurrence(new EventOccurrence(start.withZoneSameInstant(zone), false, false));
    return occurrence;
  }

  private static Duration getLength(Event series) {
    if (series.getEnd() == null) {
      return Duration.ZERO;
    }
    return Duration.between(series.getStart(), series.getEnd());
  }

  private static List<Integer> values(List<String> values, int defaultValue) {
    if (values == null || values.isEmpty()) {
      return List.of(defaultValue);
    }
    return values.stream().map(Integer::parseInt).distinct().toList();
  }

  private static int size(List<String> values) {
    return values == null ? 0 : values.size();
  }
}
