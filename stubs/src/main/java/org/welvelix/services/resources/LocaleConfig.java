// Stand-in for the platform's locale configuration: the locale a user reads in.
package org.welvelix.services.resources;

import java.util.Locale;

/**
 * The locale a reader is addressed in.
 */
public interface LocaleConfig {

  Locale getLocale();
}
