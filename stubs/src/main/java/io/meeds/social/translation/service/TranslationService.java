// Stand-in for the platform's translation service interface; the platform's container hands in its implementation.
package io.meeds.social.translation.service;

import java.util.Locale;

/**
 * Reads the translated labels that editors give to a field of an object.
 */
public interface TranslationService {

  /**
   * @return the label of the object's field in that locale, else in the default language, else null
   */
  String getTranslationLabelOrDefault(String objectType, String objectId, String fieldName, Locale locale);
}
