package org.welvelix.agenda.storage.cached;

import java.io.Serializable;

import lombok.EqualsAndHashCode;

import org.welvelix.agenda.model.Event;
import org.welvelix.services.cache.CachedObjectSelector;
import org.welvelix.services.cache.ExoCache;
import org.welvelix.services.cache.ObjectCacheInfo;

/**
 * Selects the cached events of one calendar, to evict them; it may travel to the other nodes of a
 * cluster, so it is serializable and compared by its calendar.
 */
@EqualsAndHashCode
public class CalendarEventsSelector implements CachedObjectSelector<Long, Event>, Serializable {

  private static final long serialVersionUID = -6375914872134512739L;

  private final long        calendarId;

  public CalendarEventsSelector(long calendarId) {
    this.calendarId = calendarId;
  }

  @Override
  public boolean select(Long key, ObjectCacheInfo<? extends Event> objectCacheInfo) {
    Event event = objectCacheInfo.get();
    return event != null && event.getCalendarId() == calendarId;
  }

  @Override
  public void onSelect(ExoCache<? extends Long, ? extends Event> cache,
                       Long key,
                       ObjectCacheInfo<? extends Event> objectCacheInfo) {
    cache.remove(key);
  }
}
