package org.welvelix.agenda.util;

import java.util.Locale;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Tests on the rendering of a conference link in the description of a calendar invite.
 */
class EventIcsBuilderConferenceLinkTest {

  // Characters which must not break the "href" of a link nor its label
  private static final String LINK = "https://meet.example.com/room?a=1&b=\"2\"<x>";

  /**
   * LINK with &, ", < and > turned into entities; the same string is expected both in the href and
   * in the label.
   */
  private static final String ESCAPED_LINK = "https://meet.example.com/room?a=1&amp;b=&quot;2&quot;&lt;x&gt;";

  @Test
  void testHtmlDescriptionEscapesTheConferenceLink() {
    String html = EventIcsBuilder.htmlDescription(Locale.ENGLISH, "Ada", "Chemistry", LINK, null, null);

    // The link is an href and a label: it must be escaped for both
    Assertions.assertTrue(html.contains("<a href=\"" + ESCAPED_LINK + "\">" + ESCAPED_LINK + "</a>"), html);
    // No raw double quote
    Assertions.assertFalse(html.contains("\"2\""), html);
  }

  @Test
  void testHtmlDescriptionLeavesOutAScriptLink() {
    // a malicious link does not become a link which executes itself with a click in an email client
    for (String url : ConferenceLinkSchemeTest.SCRIPT_URLS) {
      String html = EventIcsBuilder.htmlDescription(Locale.ENGLISH, "Ada", "Chemistry", url, null, null);
      // No anchor at all, escaped or not, for any script link.
      Assertions.assertFalse(html.contains("<a "), url);
    }
  }

  @Test
  void testHtmlDescriptionEscapesTheNames() {
    String html = EventIcsBuilder.htmlDescription(Locale.ENGLISH,
                                                  "Ada <b>\"L\"</b>",
                                                  "Chem & <i>Co</i>",
                                                  null,
                                                  null,
                                                  null);

    // Only the bold tags added around a name stay markup; those inside the name are escaped.
    Assertions.assertTrue(html.contains("<b>Ada &lt;b&gt;&quot;L&quot;&lt;/b&gt;</b>"), html);
    Assertions.assertTrue(html.contains("<b>Chem &amp; &lt;i&gt;Co&lt;/i&gt;</b>"), html);
  }

  @Test
  void testDescriptionKeepsAConferenceLink() {
    // the plain text description keeps "&", """, "<" and ">" as the characters of the link
    String text = EventIcsBuilder.description(Locale.ENGLISH, "Ada", "Chemistry", LINK, null, null, null);

    // Compared with the raw LINK: any escaping in plain text would fail this.
    Assertions.assertTrue(text.contains(LINK), text);
  }

  @Test
  void testDescriptionLeavesOutAScriptLink() {
    // it must not appear in the plain text description either: a calendar may render it as a link
    for (String url : ConferenceLinkSchemeTest.SCRIPT_URLS) {
      String text = EventIcsBuilder.description(Locale.ENGLISH, "Ada", "Chemistry", url, null, null, null);
      // The url must be absent altogether, not merely left unlinked.
      Assertions.assertFalse(text.contains(url), url);
    }
  }

}
