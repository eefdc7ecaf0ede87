/*
 * Removes subscriptions and keeps their color in line with the calendar they follow.
 * followSpaceColor acts only when the calendar's owner resolves to a space identity: it pushes the
 * calendar's color to every subscription of that owner in one storage call. A color change on a
 * personal calendar, or on one whose owner is unknown, touches no subscription.
 */
package org.welvelix.agenda.service;

import org.welvelix.agenda.model.Calendar;
import org.welvelix.agenda.storage.AgendaCalendarStorage;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * A subscription is a calendar with the subscription flag, owned by the space whose calendar it
 * follows.
 */
public class AgendaCalendarSubscriptionServiceImpl implements AgendaCalendarSubscriptionService {

  private final AgendaCalendarStorage calendarStorage;

  private final IdentityManager       identityManager;

  public AgendaCalendarSubscriptionServiceImpl(AgendaCalendarStorage calendarStorage, IdentityManager identityManager) {
    this.calendarStorage = calendarStorage;
    this.identityManager = identityManager;
  }

  @Override
  public void deleteCalendarSubscription(long calendarId) {
    calendarStorage.deleteSubscription(calendarId);
  }

  @Override
  public void followSpaceColor(Calendar calendar) {
    Identity owner = identityManager.getIdentity(String.valueOf(calendar.getOwnerId()));
    if (owner != null && AgendaCalendarServiceImpl.SPACE_PROVIDER.equals(owner.getProviderId())) {
      calendarStorage.updateSubscriptionsColor(calendar.getOwnerId(), calendar.getColor());
    }
  }
}
