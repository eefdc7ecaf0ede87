package org.welvelix.agenda.notification;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.welvelix.groovyscript.GroovyTemplate;
import org.junit.Test;

/**
 * Renders the capacity-reached <strong>mail</strong> and mobile-<strong>push</strong>
 * templates: each one names the event and points to that occurrence (the
 * occurrence id is part of the URL).
 *
 * <p>The templates are read from the webapps module: where it is not reachable, the
 * test is skipped rather than failed.
 */
public class EventCapacityReachedTemplatesTest {

  /**
   * The path is relative to the working directory, so it resolves only when the tests run from a
   * module that sits next to agenda-webapps. Otherwise readTemplate skips the test.
   */
  private static final String TEMPLATES_PATH    = "../agenda-webapps/src/main/webapp/WEB-INF/conf/agenda/templates/notification/";

  private static final String MAIL_TEMPLATE     = TEMPLATES_PATH + "mail/EventCapacityReachedMailPlugin.gtmpl";

  private static final String PUSH_TEMPLATE     = TEMPLATES_PATH + "push/EventCapacityReachedPushPlugin.gtmpl";

  /**
   * The occurrence id is part of the URL, and the '&' in it is why the mail test expects "&amp;"
   * in the href while the push test expects the raw URL in data-link.
   */
  private static final String EVENT_URL         =
                                        "http://host/portal/dw/agenda?parentId=1&occurrenceId=2026-10-22T09:00:00Z";

  /**
   * The stub renders appRes calls as [key|args], so the footer key carries FOOTER_LINK as its
   * argument. It must match the value bound in render.
   */
  private static final String FOOTER_KEY        =
                                         "[Notification.label.footer|http://host/portal/dw/settings]";

  @Test
  public void testTheMailHasTheTwoLinesAndTheButton() throws Exception {
    String mail = render(MAIL_TEMPLATE);

    // The capacity reached message and the event title.
    assertTrue(mail.contains("[Notification.agenda.event.capacityReached]"));
    assertTrue(mail.contains("Weekly sync"));

    // The button points to the occurrence.
    assertTrue(mail.contains("href=\"" + EVENT_URL.replace("&", "&amp;") + "\""));
    assertTrue(mail.contains("[Notification.agenda.event.checkParticipants]"));

    assertTrue(mail.contains("Alice"));

    // The footer carries the settings link.
    assertTrue(mail.contains(FOOTER_KEY));
  }

  @Test
  public void testThePushHasTheTwoLinesAndOpensTheEvent() throws Exception {
    String push = render(PUSH_TEMPLATE);

    // The capacity reached message and the event title.
    assertTrue(push.contains("[Notification.agenda.event.capacityReached]"));
    assertTrue(push.contains("Weekly sync"));

    // Tapping opens the event.
    assertTrue(push.contains("data-link=\"" + EVENT_URL + "\""));
  }

  private String render(String templatePath) throws Exception {
    GroovyTemplate template = new GroovyTemplate(templatePath, templatePath, readTemplate(templatePath));

    Map<String, Object> binding = new HashMap<>();
    // The participation test's stub renders resource keys as [key|args] and leaves escapeHTML
    // input unchanged. Any escaping seen in the output therefore comes from the template itself.
    binding.put("_ctx", new EventParticipationConfirmedTemplatesTest.TemplateContextStub());
    binding.put("_templateContext", new HashMap<String, Object>());
    binding.put("eventTitle", "Weekly sync");
    binding.put("eventURL", EVENT_URL);
    binding.put("FIRSTNAME", "Alice");
    binding.put("FOOTER_LINK", "http://host/portal/dw/settings");
    binding.put("LAST_UPDATED_TIME", "now");
    return template.render(binding);
  }

  private String readTemplate(String templatePath) throws IOException {
    File templateFile = new File(templatePath);
    // A missing file makes the test skip instead of fail, so a build of this module alone stays
    // green.
    assumeTrue("The template of the webapp module is not reachable from this module", templateFile.exists());
    return new String(Files.readAllBytes(templateFile.toPath()), StandardCharsets.UTF_8);
  }
}
