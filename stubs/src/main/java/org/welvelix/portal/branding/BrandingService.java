// Stand-in for the platform's branding service: the display mode users read in, and the colours mails are painted with.
package org.welvelix.portal.branding;

import java.util.HashMap;
import java.util.Map;

public class BrandingService {

  private static final Map<String, String> LIGHT_PALETTE = Map.of("mode", "light",
                                                                  "surface", "#ffffff",
                                                                  "background", "#f9f9f9",
                                                                  "text", "#333333",
                                                                  "secondaryText", "#999999",
                                                                  "link", "#2f5e92",
                                                                  "border", "#d8d8d8",
                                                                  "primary", "#224886");

  private static final Map<String, String> DARK_PALETTE  = Map.of("mode", "dark",
                                                                  "surface", "#1E2328",
                                                                  "background", "#14181B",
                                                                  "text", "#E6EAEE",
                                                                  "secondaryText", "#9AA4AD",
                                                                  "link", "#5FA9AC",
                                                                  "border", "#3A4148",
                                                                  "primary", "#3F8487");

  /**
   * @return "light" or "dark"; the stand-in keeps no choice of users, so every user reads in the light mode
   */
  public String getDisplayMode(String username) {
    return "light";
  }

  /**
   * @return the mail colours by role: mode, surface, background, text, secondaryText, link, border and primary
   */
  public Map<String, String> getMailPalette(boolean dark) {
    return new HashMap<>(dark ? DARK_PALETTE : LIGHT_PALETTE);
  }
}
