// Stand-in for the platform's resource bundle service: the translated labels shared by every page and message.
package org.welvelix.services.resources;

import java.util.Locale;

/**
 * Looks up translated labels.
 */
public interface ResourceBundleService {

  /**
   * @return the label of that key in that locale, or null when no shared bundle holds the key
   */
  String getSharedString(String key, Locale locale);
}
