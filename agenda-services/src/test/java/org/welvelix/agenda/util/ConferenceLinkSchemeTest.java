package org.welvelix.agenda.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.welvelix.agenda.model.EventConference;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Tests on the recognition of a link of a type which executes a script when clicked (see
 * {@link Utils#isScriptUrl(String)}).
 */
public class ConferenceLinkSchemeTest {

  // Links which run a script when clicked
  public static final List<String> SCRIPT_URLS = Arrays.asList("javascript:alert(1)",
                                                               "vbscript:msgbox(1)",
                                                               "data:text/html;base64,PHNjcmlwdD4=",
                                                               "JavaScript:alert(1)",
                                                               "java\tscript:alert(1)",
                                                               "java\nscript:alert(1)",
                                                               " \u0001javascript:alert(1)",
                                                               "DATA:text/html,x");

  // Usual links, which are kept
  public static final List<String> OTHER_URLS = Arrays.asList("https://meet.example.com/room?a=1&b=2",
                                                              "http://meet.example.com/room",
                                                              "/portal/dw/jitsi/room",
                                                              "meet.example.com/room",
                                                              "https://javascript.example.com/data:",
                                                              "mailto:someone@example.com",
                                                              "javascriptx:alert(1)");

  @Test
  void testScriptUrlsAreRecognised() {
    for (String url : SCRIPT_URLS) {
      Assertions.assertTrue(Utils.isScriptUrl(url), "Not recognised as a script link: " + url);
    }
  }

  @Test
  void testOtherUrlsAreNotRecognised() {
    for (String url : OTHER_URLS) {
      Assertions.assertFalse(Utils.isScriptUrl(url), "Recognised as a script link: " + url);
    }
    Assertions.assertFalse(Utils.isScriptUrl(null));
    Assertions.assertFalse(Utils.isScriptUrl(""));
  }

  @Test
  void testScriptUrlIsRecognisedWhateverTheDefaultLocale() {
    // "toLowerCase()" maps "I" to "ı" on a Turkish locale, which would hide a "JAVASCRIPT:" url from a startsWith
    Locale defaultLocale = Locale.getDefault();
    try {
      Locale.setDefault(Locale.of("tr"));
      Assertions.assertTrue(Utils.isScriptUrl("JAVASCRIPT:alert(1)"));
    } finally {
      Locale.setDefault(defaultLocale);
    }
  }

  @Test
  void testCheckConferenceUrlsRefusesAScriptLink() {
    List<EventConference> conferences = Arrays.asList(conference("https://meet.example.com/room"),
                                                      conference("JavaScript:alert(1)"));
    Assertions.assertThrows(IllegalArgumentException.class, () -> Utils.checkConferenceUrls(conferences));
  }

  @Test
  void testCheckConferenceUrlsAcceptsOtherLinks() {
    Utils.checkConferenceUrls(null);
    Utils.checkConferenceUrls(Collections.emptyList());
    Utils.checkConferenceUrls(Arrays.asList(conference("https://meet.example.com/room"),
                                            conference(null)));
  }

  private static EventConference conference(String url) {
    return new EventConference(0l, 0l, "webrtc", url, null, null, null);
  }

}
