// Stand-in for the platform's helpers of notification plugins: the language a recipient reads in.
package org.welvelix.commons.api.notification.plugin;

import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;

public class NotificationPluginUtils {

  private NotificationPluginUtils() {
  }

  /**
   * @return the language the user chose, blank when they chose none; the stand-in keeps no user settings, so every
   *         user reads in the platform's default language
   */
  public static String getLanguage(String userId) {
    return "";
  }

  /**
   * @return the locale of a language such as "fr" or "pt_BR"; English when the language is blank
   */
  public static Locale toLocale(String language) {
    return StringUtils.isBlank(language) ? Locale.ENGLISH : LocaleUtils.toLocale(language);
  }
}
