package org.welvelix.agenda.service;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.welvelix.agenda.constant.EventStatus;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.util.Utils;

/**
 * The dates of a series seen at a moment, given the rows stored for its dates: which dates the
 * series rows decide, which one its answer is read at, and which rows are over. A row belongs to the
 * date of the same day in the series zone, or of the same instant when the rule gives several dates
 * a day; of several rows of one date, the first stored, of the lowest id, stands for it. Dates are
 * named by their identifiers in UTC.
 */
class SeriesDates {

  private static final LocalTime      LAST_SECOND = LocalTime.of(23, 59, 59);

  private final Event                 series;

  private final Supplier<List<Event>> dateRowsReader;

  private final ZonedDateTime         now;

  private final ZoneId                zone;

  private Map<Object, Event>          rowsByDate;

  /**
   * @param series a series
   * @param dateRowsReader reads the rows of its dates, once, when first needed
   * @param now the moment the dates are seen at
   */
  SeriesDates(Event series, Supplier<List<Event>> dateRowsReader, ZonedDateTime now) {
    this.series = series;
    this.dateRowsReader = dateRowsReader;
    this.now = now;
    this.zone = Utils.getZone(series);
  }

  /**
   * @return the first date of the rule, over or not, null when it gives none
   */
  ZonedDateTime firstDate() {
    Event first = Utils.findDate(series, null, null, date -> true);
    return first == null ? null : idOf(first);
  }

  /**
   * @param from the first date searched, included, null for the first of the rule
   * @param until the date the search stops at, excluded, null for none
   * @return the first date of the range decided on the series rows: not over, with no row of its
   *         own; null when none
   */
  ZonedDateTime firstCountedDate(ZonedDateTime from, ZonedDateTime until) {
    Event date = Utils.findDate(series, from, until, this::isCounted);
    return date == null ? null : idOf(date);
  }

  /**
   * @param from the first date counted, included, null for the first of the rule
   * @param until the date the count stops at, excluded, null for none
   * @return the number of dates of the range decided on the series rows, -1 when the range has no
   *         end and the rule none either
   */
  int countCountedDates(ZonedDateTime from, ZonedDateTime until) {
    if (until == null && series.getRecurrence().getUntil() == null && series.getRecurrence().getCount() <= 0) {
      return -1;
    }
    int[] count = { 0 };
    Utils.findDate(series, from, until, date -> {
      if (isCounted(date)) {
        count[0]++;
      }
      return false;
    });
    return count[0];
  }

  /**
   * @param row the row of a date
   * @return whether it has ended: a moved row at its own end, any other at the end of its date as
   *         the rule places it, on its day at the series time of day when the rule gives none that
   *         day
   */
  boolean isOver(Event row) {
    return !rowEnd(row).isAfter(now);
  }

  /**
   * The date the answers of the series are read at: of the dates not cancelled, moved ones at their
   * new place, the first not over, in place before moved at one start. When all are over, the last
   * of them; when all are cancelled, the last date of the rule.
   *
   * @return the identifier of that date
   */
  ZonedDateTime readDate() {
    CarriedDate last = null;
    for (CarriedDate date : carriedDates(null)) {
      if (date.end().isAfter(now)) {
        return date.id();
      }
      if (last == null || date.start().isAfter(last.start())) {
        last = date;
      }
    }
    if (last != null) {
      return last.id();
    }
    Event[] lastDate = { null };
    Utils.findDate(series, null, null, date -> {
      lastDate[0] = date;
      return false;
    });
    return lastDate[0] == null ? null : idOf(lastDate[0]);
  }

  /**
   * @param from the first date searched, included, null for the first of the rule
   * @return the first date not cancelled nor over from that date on, by start, in place before
   *         moved at one start; null when none
   */
  ZonedDateTime nextDate(ZonedDateTime from) {
    return carriedDates(from).stream().filter(date -> date.end().isAfter(now)).map(CarriedDate::id).findFirst().orElse(null);
  }

  /**
   * @param row the row of a date
   * @return the identifier of the date it stands for: the date of the rule it belongs to, else its
   *         own identifier in one form
   */
  ZonedDateTime dateOf(Event row) {
    Event ruleDate = Utils.getRuleDate(series, row.getOccurrence().getId());
    return ruleDate == null ? Utils.getOccurrenceId(series.isAllDay(), row.getOccurrence().getId(), zone) : idOf(ruleDate);
  }

  /**
   * @param row the row of a date
   * @return where the date starts: a moved row at its own start, the start of its day in the series
   *         zone when it is all-day; any other where the rule places its date
   */
  ZonedDateTime startOf(Event row) {
    if (row.getOccurrence().isDatesModified()) {
      return row.isAllDay() ? dayOf(row.getStart()).atStartOfDay(zone) : row.getStart();
    }
    return placeOf(row.getOccurrence().getId());
  }

  /**
   * @param occurrenceId the identifier of a date
   * @return the identifier in the series zone, as the rule gives it
   */
  ZonedDateTime inSeriesZone(ZonedDateTime occurrenceId) {
    return occurrenceId.withZoneSameInstant(zone);
  }

  /**
   * @param occurrenceId a date of the series
   * @return the row that stands for it, null when it has none
   */
  Event rowOf(ZonedDateTime occurrenceId) {
    return rowsByDate().get(dateKey(occurrenceId));
  }

  /**
   * @return the dates not cancelled from a date on, moved ones at their new place, sorted by start,
   *         in place before moved at one start; the dates in place stop at the first not over
   */
  private List<CarriedDate> carriedDates(ZonedDateTime from) {
    List<CarriedDate> carried = new ArrayList<>();
    for (Event row : rowsByDate().values()) {
      ZonedDateTime id = row.getOccurrence().isDatesModified() && row.getStatus() != EventStatus.CANCELLED ? dateOf(row) : null;
      if (id != null && (from == null || !id.isBefore(from))) {
        carried.add(new CarriedDate(startOf(row), rowEnd(row), id, false));
      }
    }
    Utils.findDate(series, from, null, date -> {
      Event row = rowOf(date.getOccurrence().getId());
      if (row == null || (row.getStatus() != EventStatus.CANCELLED && !row.getOccurrence().isDatesModified())) {
        CarriedDate inPlace = new CarriedDate(date.getStart(), endOf(date.getOccurrence().getId()), idOf(date), true);
        carried.add(inPlace);
        return inPlace.end().isAfter(now);
      }
      return false;
    });
    carried.sort(Comparator.comparing((CarriedDate date) -> date.start().toInstant()).thenComparing(date -> !date.inPlace()));
    return carried;
  }

  private boolean isCounted(Event date) {
    ZonedDateTime id = date.getOccurrence().getId();
    return endOf(id).isAfter(now) && rowOf(id) == null;
  }

  private ZonedDateTime rowEnd(Event row) {
    if (!row.getOccurrence().isDatesModified()) {
      return endOf(row.getOccurrence().getId());
    }
    return row.isAllDay() ? lastSecondOf(dayOf(row.getEnd())) : row.getEnd();
  }

  /**
   * @return the start of the date named by the identifier: on its day, at the series time of day,
   *         at the start of the day for an all-day series, at its instant when the rule gives
   *         several dates a day
   */
  private ZonedDateTime placeOf(ZonedDateTime occurrenceId) {
    if (series.isAllDay()) {
      return Utils.getSeriesDate(series, occurrenceId).atStartOfDay(zone);
    }
    if (Utils.hasSeveralDatesADay(series.getRecurrence())) {
      return occurrenceId;
    }
    return Utils.getSeriesDate(series, occurrenceId)
                .atTime(series.getStart().withZoneSameInstant(zone).toLocalTime())
                .atZone(zone);
  }

  /**
   * @return the end of the date named by the identifier, as the rule places it
   */
  private ZonedDateTime endOf(ZonedDateTime occurrenceId) {
    if (series.isAllDay()) {
      long days = Math.max(1, ChronoUnit.DAYS.between(series.getStart().toLocalDate(), series.getEnd().toLocalDate()) + 1);
      return lastSecondOf(Utils.getSeriesDate(series, occurrenceId).plusDays(days - 1));
    }
    return placeOf(occurrenceId).plus(Duration.between(series.getStart(), series.getEnd()));
  }

  private ZonedDateTime lastSecondOf(LocalDate day) {
    return day.plusDays(1).atStartOfDay(zone).minusSeconds(1);
  }

  /**
   * @return the day of a date of an all-day row: its UTC day when stored at a UTC midnight or on the
   *         last second of a UTC day, else its day in the series zone
   */
  private LocalDate dayOf(ZonedDateTime date) {
    ZonedDateTime utc = date.withZoneSameInstant(ZoneOffset.UTC);
    if (utc.toLocalTime().equals(LocalTime.MIDNIGHT) || utc.toLocalTime().equals(LAST_SECOND)) {
      return utc.toLocalDate();
    }
    return date.withZoneSameInstant(zone).toLocalDate();
  }

  private ZonedDateTime idOf(Event date) {
    return Utils.getOccurrenceId(series.isAllDay(), date.getOccurrence().getId(), zone);
  }

  private Map<Object, Event> rowsByDate() {
    if (rowsByDate == null) {
      rowsByDate = new HashMap<>();
      for (Event row : dateRowsReader.get()) {
        rowsByDate.merge(dateKey(row.getOccurrence().getId()), row, (kept, other) -> other.getId() < kept.getId() ? other : kept);
      }
    }
    return rowsByDate;
  }

  private Object dateKey(ZonedDateTime occurrenceId) {
    return Utils.hasSeveralDatesADay(series.getRecurrence()) ? occurrenceId.toInstant()
                                                             : Utils.getSeriesDate(series, occurrenceId);
  }

  /**
   * A date as the series carries it: where it starts and ends, its identifier, and whether it is in
   * the place the rule gives it.
   */
  private record CarriedDate(ZonedDateTime start, ZonedDateTime end, ZonedDateTime id, boolean inPlace) {
  }
}
