/*
 * Two kinds of check run here: a source scan of every `.gtmpl` file in the mail template folder,
 * and a real render of the `EventMailPlugin` template through `GroovyTemplate`. The render is done
 * once with a dark palette under `MAIL_PALETTE` in `_templateContext` and once without that key.
 * Both paths first check that the folder or file exists with `assumeTrue`, so a run where the
 * relative path does not resolve skips these tests instead of failing them.
 */
package org.welvelix.agenda.notification;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import groovy.text.GStringTemplateEngine;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.welvelix.groovyscript.GroovyTemplate;
import org.junit.Test;

/**
 * Every Agenda mail template compiles as a Groovy template and reads its
 * colours from <i>MAIL_PALETTE</i>. Without a palette in the context the mails
 * render in the light colours.
 * <p>
 * These are source level checks : they read the <i>.gtmpl</i> files of the
 * webapp module.
 */
public class AgendaMailTemplatesPaletteTest {

  /**
   * Relative to the working directory, so it only resolves when the tests run from the
   * `agenda-services` module folder next to `agenda-webapps`.
   */
  private static final Path TEMPLATES = Paths.get("../agenda-webapps/src/main/webapp/WEB-INF/conf/agenda/templates/notification/mail");

  /**
   * The literal colours that the palette replaces.
   */
  private static final Pattern PALETTE_LITERAL = Pattern.compile("(?i)(bgcolor=\"|background-color:\\s*)#(ffffff|f9f9f9|f1f1f1)"
      + "|(?<![a-z-])color:\\s*#(333333|999999)"
      + "|(?<!replace\\(\"color: )#2f5e92"
      + "|border[a-z-]*:\\s*\\d+px solid\\s*#(d8d8d8|224886)");

  @Test
  public void everyMailTemplateCompilesAndReadsThePalette() throws Exception {
    List<Path> files = templates();
    // Pins the number of templates at nine, so adding or removing a mail template means updating
    // this count.
    assertEquals(9, files.size());
    for (Path file : files) {
      String template = Files.readString(file, UTF_8);
      // Compiles as a Groovy template
      new GStringTemplateEngine().createTemplate(template);
      // Through the pattern, `color:` directly after a letter or hyphen (as in `border-color`) and
      // `#2f5e92` inside a `replace("color: ` call are not flagged; every match is
      // case-insensitive.
      assertFalse(file + " keeps a palette colour as a literal", PALETTE_LITERAL.matcher(template).find());
      // A plain substring test, so each template must contain exactly this call text.
      assertTrue(file + " reads the palette", template.contains("MailPalette.of(_templateContext)"));
    }
  }

  @Test
  public void theBoundPaletteReachesTheRenderedMail() throws Exception {
    // Uses distinct dark values, so each assertion below can only pass if that specific key
    // reached the output.
    Map<String, String> palette = new HashMap<>();
    palette.put("surface", "#1E2328");
    palette.put("background", "#14181B");
    palette.put("text", "#E6EAEE");
    palette.put("secondaryText", "#9AA4AD");
    palette.put("link", "#5FA9AC");
    palette.put("border", "#3A4148");
    palette.put("primary", "#3F8487");
    palette.put("mode", "dark");

    String html = render("EventMailPlugin", palette);

    // `#1E2328` is the `surface` value and `#E6EAEE` the `text` value bound above.
    assertTrue(html, html.contains("bgcolor=\"#1E2328\""));
    assertTrue(html, html.contains("color:#E6EAEE"));
    assertTrue(html, html.contains("class=\"mail-surface mail-text\""));
    // The white light background must be fully replaced, not rendered next to the dark one.
    assertFalse(html, html.contains("bgcolor=\"#ffffff\""));
  }

  @Test
  public void aContextWithoutPaletteRendersInTheLightColours() throws Exception {
    String html = render("EventMailPlugin", null);

    // Either case of the white literal is accepted, since both spellings mean the same colour.
    assertTrue(html, html.contains("bgcolor=\"#FFFFFF\"") || html.contains("bgcolor=\"#ffffff\""));
    // No `null` may appear in the output, so neither the missing palette nor the null `conference`
    // binding may be printed as text.
    assertFalse(html, html.contains("null"));
  }

  private String render(String template, Map<String, String> palette) throws Exception {
    Path file = TEMPLATES.resolve(template + ".gtmpl");
    // Skips the test rather than failing it when the webapp sources are not on the expected path.
    assumeTrue("The mail templates of the webapp module are not reachable from this module", Files.exists(file));

    Map<String, Object> templateContext = new HashMap<>();
    // A null palette leaves the key out entirely, which is the case the light-colour test covers.
    if (palette != null) {
      templateContext.put("MAIL_PALETTE", palette);
    }

    Map<String, Object> binding = new HashMap<>();
    // Reuses the `_ctx` stub defined in `EventMailPluginTemplateTest`.
    binding.put("_ctx", new EventMailPluginTemplateTest.TemplateContextStub());
    binding.put("_templateContext", templateContext);
    binding.put("modificationType", "ADDED");
    binding.put("eventStatus", "CONFIRMED");
    binding.put("isGuest", false);
    binding.put("isCreator", false);
    binding.put("eventTitle", "Event title");
    binding.put("creatorName", "Creator name");
    binding.put("modifierName", "Modifier name");
    binding.put("modifierProfileUrl", "http://host/portal/dw/profile/modifier");
    binding.put("acceptedResponseURL", "http://host/rest/accepted");
    binding.put("declinedResponseURL", "http://host/rest/declined");
    binding.put("tentativeResponseURL", "http://host/rest/tentative");
    binding.put("eventURL", "http://host/portal/dw/agenda?eventId=1");
    binding.put("FIRSTNAME", "Alice");
    binding.put("FOOTER_LINK", "http://host/portal/dw/settings");
    binding.put("agendaName", "Space name");
    binding.put("monthYearDate", "August 2026");
    binding.put("startDate", "10:00");
    binding.put("endDate", "11:00");
    binding.put("timeZoneName", "UTC");
    binding.put("recurrenceDetails", "");
    binding.put("eventLocation", "Meeting room");
    binding.put("eventDescription", "Event description");
    binding.put("attendees", "Alice");
    // Bound explicitly as null so the template sees the variable as defined but empty.
    binding.put("conference", null);

    String html = new GroovyTemplate(template, template, Files.readString(file, UTF_8)).render(binding);
    assertNotNull(html);
    return html;
  }

  private List<Path> templates() throws IOException {
    assumeTrue("The mail templates of the webapp module are not reachable from this module", Files.exists(TEMPLATES));
    // try-with-resources closes the directory stream; the listing is not recursive, and its order
    // does not matter to the caller.
    try (Stream<Path> files = Files.list(TEMPLATES)) {
      return files.filter(path -> path.toString().endsWith(".gtmpl")).toList();
    }
  }

}
