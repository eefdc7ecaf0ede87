// Stand-in for the platform's resource bundle service: reads the shared bundles it is given from the class path.
package org.welvelix.services.resources.impl;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.welvelix.services.resources.ResourceBundleService;

public class ResourceBundleServiceImpl implements ResourceBundleService {

  private static final ResourceBundle.Control NO_DEFAULT_LOCALE =
                                                                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

  private final List<String> sharedBundleNames;

  /**
   * @param sharedBundleNames base names of properties bundles on the class path, such as {@code locale.notification.Agenda}
   */
  public ResourceBundleServiceImpl(String... sharedBundleNames) {
    this.sharedBundleNames = List.of(sharedBundleNames);
  }

  @Override
  public String getSharedString(String key, Locale locale) {
    for (String bundleName : sharedBundleNames) {
      try {
        ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale, getClass().getClassLoader(), NO_DEFAULT_LOCALE);
        if (bundle.containsKey(key)) {
          return bundle.getString(key);
        }
      } catch (MissingResourceException e) {
        // this bundle does not exist: the next one may hold the key
      }
    }
    return null;
  }
}
