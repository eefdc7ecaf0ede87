package org.welvelix.agenda.notification;

import java.util.HashMap;
import java.util.Map;

/**
 * The colours of an agenda mail, read by the mail templates as
 * {@code MailPalette.of(_templateContext)}: those of the recipient's palette that the template
 * builders put under {@link #MAIL_PALETTE}, each missing one taken from the light palette.
 */
public class MailPalette {

  public static final String              MAIL_PALETTE = "MAIL_PALETTE";

  private static final Map<String, String> LIGHT        = Map.of("surface", "#ffffff",
                                                                  "background", "#f9f9f9",
                                                                  "text", "#333333",
                                                                  "secondaryText", "#999999",
                                                                  "link", "#2f5e92",
                                                                  "border", "#d8d8d8",
                                                                  "primary", "#224886",
                                                                  "mode", "light");

  private MailPalette() {
  }

  /**
   * @param templateContext the template context of the mail, a map
   * @return the colours by name (surface, background, text, secondaryText, link, border, primary)
   *         and the mode, never null
   */
  public static Map<String, String> of(Object templateContext) {
    Map<String, String> colours = new HashMap<>(LIGHT);
    if (templateContext instanceof Map<?, ?> context && context.get(MAIL_PALETTE) instanceof Map<?, ?> palette) {
      palette.forEach((name, colour) -> {
        if (name != null && colour != null) {
          colours.put(name.toString(), colour.toString());
        }
      });
    }
    return colours;
  }
}
