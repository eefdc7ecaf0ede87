/*
 * Maps calendar rows from CalendarDAO to Calendar models and back, reading each stored creation
 * date as UTC. Calendars are read by id or by owner and created from a model. An owner's
 * subscription calendars can be recoloured together, and a calendar is deleted only when it is a
 * subscription. A new calendar is read back after creation, so the caller receives the stored id
 * and date.
 */
package org.welvelix.agenda.storage;

import java.time.ZoneOffset;
import java.util.Date;

import org.welvelix.agenda.dao.CalendarDAO;
import org.welvelix.agenda.entity.CalendarEntity;
import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.util.AgendaDateUtils;

/**
 * Stores the calendars.
 */
public class AgendaCalendarStorage {

  private final CalendarDAO calendarDAO;

  public AgendaCalendarStorage(CalendarDAO calendarDAO) {
    this.calendarDAO = calendarDAO;
  }

  public Calendar getCalendarById(long calendarId) {
    return toCalendar(calendarDAO.find(calendarId));
  }

  /**
   * @param ownerId a user or a space identity
   * @return its oldest calendar, null when it has none
   */
  public Calendar getCalendarByOwnerId(long ownerId) {
    // Subscription rows are skipped, so an owner with only subscriptions gives null. Otherwise the
    // first remaining row, in the order the DAO returns them, is mapped.
    return calendarDAO.getCalendarsByOwnerId(ownerId).stream().filter(entity -> !entity.isSubscription()).findFirst()
                      .map(AgendaCalendarStorage::toCalendar).orElse(null);
  }

  private static Calendar toCalendar(CalendarEntity entity) {
    // A null entity, as find gives for an unknown id, maps to null instead of failing.
    return entity == null ? null
                          : new Calendar(entity.getId(),
                                         entity.getOwnerId(),
                                         entity.isSystem(),
                                         entity.getTitle(),
                                         entity.getDescription(),
                                         entity.getColor(),
                                         AgendaDateUtils.toZonedDateTime(entity.getCreatedDate(), ZoneOffset.UTC),
                                         entity.isSubscription());
  }

  public Calendar createCalendar(Calendar calendar) {
    CalendarEntity entity = new CalendarEntity();
    entity.setOwnerId(calendar.getOwnerId());
    entity.setSystem(calendar.isSystem());
    entity.setTitle(calendar.getTitle());
    entity.setDescription(calendar.getDescription());
    entity.setColor(calendar.getColor());
    // The creation date always comes from the current time here, and the given calendar's id is
    // not used either.
    entity.setCreatedDate(new Date());
    entity.setSubscription(calendar.isSubscription());
    // Reading back through getCalendarById returns the stored id and creation date, at the cost of
    // a second lookup.
    return getCalendarById(calendarDAO.create(entity).getId());
  }

  /**
   * Gives the subscription calendars of an owner a colour.
   */
  public void updateSubscriptionsColor(long ownerId, String color) {
    // Each subscription row gets its own DAO update, and an owner with none changes nothing.
    calendarDAO.getCalendarsByOwnerId(ownerId).stream().filter(CalendarEntity::isSubscription).forEach(subscription -> {
      subscription.setColor(color);
      calendarDAO.update(subscription);
    });
  }

  /**
   * Deletes a calendar when it is a subscription.
   */
  public void deleteSubscription(long calendarId) {
    CalendarEntity entity = calendarDAO.find(calendarId);
    // Unknown ids and calendars that are not subscriptions are left untouched, with no error.
    if (entity != null && entity.isSubscription()) {
      calendarDAO.delete(entity);
    }
  }
}
