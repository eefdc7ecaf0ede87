/*
 * Builds the localized description of a calendar invite, once as HTML and once as plain text, from
 * labels in one resource bundle. Each method loads the bundle for the locale and formats the
 * "invitation" label with the creator and the title. It then appends an optional line for the
 * conference link, the location and the event link through appendLine. Because appendLine skips
 * null values, a missing value or a link that Utils.isScriptUrl flags leaves out its whole line.
 * The HTML form escapes every value and wraps links in anchors. The plain form adds the free
 * description text after a blank line.
 */
package org.welvelix.agenda.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Writes the description of a calendar invite, as plain text and as HTML, in the reader's language.
 */
public class EventIcsBuilder {

  /**
   * Base name of the bundle; label prefixes every key with "agenda.ics.".
   */
  private static final String BUNDLE = "locale.agenda.EventIcs";

  private EventIcsBuilder() {
  }

  /**
   * @return the HTML description: names and links escaped, and no link which runs a script
   */
  public static String htmlDescription(Locale locale,
                                       String creatorName,
                                       String eventTitle,
                                       String conferenceUrl,
                                       String location,
                                       String eventUrl) {
    ResourceBundle labels = ResourceBundle.getBundle(BUNDLE, locale);
    StringBuilder html = new StringBuilder("<p>");
    // The names are escaped before the bold tags are added, so a name holding "<" shows as text
    // while the tags still render.
    html.append(label(labels, "invitation", "<b>" + escape(creatorName) + "</b>", "<b>" + escape(eventTitle) + "</b>"));
    appendLine(html, "<br>", labels, "conference", htmlLink(conferenceUrl));
    // The location is escaped only when present, because escape would turn null into "" and
    // appendLine would then print an empty line.
    appendLine(html, "<br>", labels, "location", location == null ? null : escape(location));
    appendLine(html, "<br>", labels, "open", htmlLink(eventUrl));
    return html.append("</p>").toString();
  }

  /**
   * @return the plain text description: links as they are, and no link which runs a script
   */
  public static String description(Locale locale,
                                   String creatorName,
                                   String eventTitle,
                                   String conferenceUrl,
                                   String location,
                                   String eventUrl,
                                   String descriptionText) {
    ResourceBundle labels = ResourceBundle.getBundle(BUNDLE, locale);
    // Plain text takes the names unescaped.
    StringBuilder text = new StringBuilder(label(labels, "invitation", creatorName, eventTitle));
    appendLine(text, "\n", labels, "conference", Utils.isScriptUrl(conferenceUrl) ? null : conferenceUrl);
    appendLine(text, "\n", labels, "location", location);
    appendLine(text, "\n", labels, "open", Utils.isScriptUrl(eventUrl) ? null : eventUrl);
    if (descriptionText != null) {
      text.append("\n\n").append(descriptionText);
    }
    return text.toString();
  }

  /**
   * A null value adds nothing at all, neither the line break nor the label.
   */
  private static void appendLine(StringBuilder description, String lineBreak, ResourceBundle labels, String key, String value) {
    if (value != null) {
      description.append(lineBreak).append(label(labels, key, value));
    }
  }

  private static String htmlLink(String url) {
    // The same escaped URL serves as both the href and the visible text.
    return url == null || Utils.isScriptUrl(url) ? null : "<a href=\"" + escape(url) + "\">" + escape(url) + "</a>";
  }

  private static String label(ResourceBundle labels, String key, Object... values) {
    // This is MessageFormat, so a single apostrophe in a bundle value starts a quoted section, and
    // a literal apostrophe needs two.
    return new MessageFormat(labels.getString("agenda.ics." + key), labels.getLocale()).format(values);
  }

  private static String escape(String text) {
    // "&" is replaced first so that entities made by the later replacements are not escaped again:
    // "<" becomes "&lt;", not "&amp;lt;".
    return text == null ? "" : text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
