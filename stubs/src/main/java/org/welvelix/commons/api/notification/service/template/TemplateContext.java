// Stand-in for the platform's template context: the values a notification template is rendered with, its language and labels.
package org.welvelix.commons.api.notification.service.template;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;

import org.welvelix.commons.api.notification.plugin.NotificationPluginUtils;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.services.resources.ResourceBundleService;

public class TemplateContext extends HashMap<String, Object> {

  private static final long serialVersionUID = 1L;

  private final String      templatePath;

  private final String      language;

  /**
   * @param language the reader's language; blank means English
   */
  public TemplateContext(String templatePath, String language) {
    this.templatePath = templatePath;
    this.language = language;
  }

  public String getTemplatePath() {
    return templatePath;
  }

  public String getLanguage() {
    return language;
  }

  public Locale getLocale() {
    return NotificationPluginUtils.toLocale(language);
  }

  /**
   * @return the label of that key in the reader's language with the arguments put in its {0}, {1}... places; the key
   *         itself when no bundle holds it
   */
  public String appRes(String key, Object... arguments) {
    ResourceBundleService resourceBundleService = CommonsUtils.getService(ResourceBundleService.class);
    String label = resourceBundleService == null ? null : resourceBundleService.getSharedString(key, getLocale());
    if (label == null) {
      label = key;
    }
    return arguments == null || arguments.length == 0 ? label : new MessageFormat(label, getLocale()).format(arguments);
  }

  /**
   * @return the text with the characters that HTML reads as markup written as entities
   */
  public String escapeHTML(String text) {
    return text == null ? "" : text.replace("&", "&amp;")
                                   .replace("<", "&lt;")
                                   .replace(">", "&gt;")
                                   .replace("\"", "&quot;")
                                   .replace("'", "&#39;");
  }
}
