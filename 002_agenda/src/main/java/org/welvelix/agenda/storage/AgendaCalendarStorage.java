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
    CalendarEntity entity = calendarDAO.find(calendarId);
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
    entity.setCreatedDate(new Date());
    entity.setSubscription(calendar.isSubscription());
    return getCalendarById(calendarDAO.create(entity).getId());
  }

  /**
   * Gives the subscription calendars of an owner a colour.
   */
  public void updateSubscriptionsColor(long ownerId, String color) {
    for (CalendarEntity subscription : calendarDAO.getSubscriptions(ownerId)) {
      subscription.setColor(color);
      calendarDAO.update(subscription);
    }
  }

  /**
   * Deletes a calendar when it is a subscription.
   */
  public void deleteSubscription(long calendarId) {
    CalendarEntity entity = calendarDAO.find(calendarId);
    if (entity != null && entity.isSubscription()) {
      calendarDAO.delete(entity);
    }
  }
}
