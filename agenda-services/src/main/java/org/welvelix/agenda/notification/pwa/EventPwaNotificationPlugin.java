package org.welvelix.agenda.notification.pwa;

import io.meeds.pwa.model.PwaNotificationMessage;
import io.meeds.pwa.plugin.PwaNotificationPlugin;

import java.util.Locale;

import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.services.resources.LocaleConfig;
import org.welvelix.services.resources.ResourceBundleService;

/**
 * The push message of an agenda notification: a translated title, the event title as its body,
 * and the event's link as a path on this server.
 */
public abstract class EventPwaNotificationPlugin implements PwaNotificationPlugin {

  protected final ResourceBundleService resourceBundleService;

  /** The shared label key of the title. */
  protected final String                titleKey;

  private final String                  id;

  protected EventPwaNotificationPlugin(ResourceBundleService resourceBundleService, String id, String titleKey) {
    this.resourceBundleService = resourceBundleService;
    this.id = id;
    this.titleKey = titleKey;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public PwaNotificationMessage process(NotificationInfo notification, LocaleConfig localeConfig) {
    String url = notification.getValueOwnerParameter("Url");
    String domain = CommonsUtils.getCurrentDomain();
    if (url != null && url.startsWith(domain)) {
      url = url.substring(domain.length());
    }
    return new PwaNotificationMessage(getTitle(notification, localeConfig.getLocale()),
                                      notification.getValueOwnerParameter("eventTitle"),
                                      url);
  }

  protected String getTitle(NotificationInfo notification, Locale locale) {
    return resourceBundleService.getSharedString(titleKey, locale);
  }
}
