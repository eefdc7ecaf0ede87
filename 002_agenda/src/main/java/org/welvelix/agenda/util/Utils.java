package org.welvelix.agenda.util;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.welvelix.agenda.model.EventConference;

public class Utils {

  /** Schemes of links which run a script when clicked. */
  private static final Set<String> SCRIPT_SCHEMES = Set.of("javascript", "vbscript", "data");

  private Utils() {
  }

  /**
   * @return true when the link runs a script when clicked, whatever its case and the blanks or control characters a
   *         browser would ignore inside it
   */
  public static boolean isScriptUrl(String url) {
    if (url == null) {
      return false;
    }
    String link = url.replaceAll("[\\s\\p{Cntrl}]", "").toLowerCase(Locale.ROOT);
    int schemeEnd = link.indexOf(':');
    return schemeEnd > 0 && SCRIPT_SCHEMES.contains(link.substring(0, schemeEnd));
  }

  /**
   * @throws IllegalArgumentException when one of the conferences has a link which runs a script
   */
  public static void checkConferenceUrls(List<EventConference> conferences) {
    if (conferences != null && conferences.stream().anyMatch(conference -> isScriptUrl(conference.getUrl()))) {
      throw new IllegalArgumentException("agenda.conferenceUrlNotAllowed");
    }
  }
}
