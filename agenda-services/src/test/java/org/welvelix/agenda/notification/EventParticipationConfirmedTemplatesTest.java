package org.welvelix.agenda.notification;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.welvelix.groovyscript.GroovyTemplate;
import org.junit.Test;

/**
 * Renders the participation-confirmed mail and push templates.
 *
 * <p>The templates are read from the webapps module: where it is not reachable, the
 * test is skipped rather than failed.
 */
public class EventParticipationConfirmedTemplatesTest {

  private static final String TEMPLATES_PATH   = "../agenda-webapps/src/main/webapp/WEB-INF/conf/agenda/templates/notification/";

  private static final String MAIL_TEMPLATE    = TEMPLATES_PATH + "mail/EventParticipationConfirmedMailPlugin.gtmpl";

  private static final String PUSH_TEMPLATE    = TEMPLATES_PATH + "push/EventParticipationConfirmedPushPlugin.gtmpl";

  private static final String EVENT_URL        =
                                        "http://host/portal/dw/agenda?parentId=1&occurrenceId=2026-10-22T09:00:00Z";

  private static final String FOOTER_KEY       =
                                         "[Notification.label.footer|http://host/portal/dw/settings]";

  @Test
  public void testAUserMailHasTheTwoLinesAndTheButton() throws Exception {
    // The arguments are guest, promotedDay, promotedTime, otherDates and openEnded. An empty day
    // with zero other dates is the case with no promoted date.
    String mail = render(MAIL_TEMPLATE, false, "", "", 0, false);

    // The confirmation and the event title.
    assertTrue(mail.contains("[Notification.agenda.event.participationConfirmed]"));
    assertTrue(mail.contains("Weekly sync"));

    // The button points to the occurrence.
    assertTrue(mail.contains("href=\"" + EVENT_URL.replace("&", "&amp;") + "\""));
    assertTrue(mail.contains("[Notification.agenda.event.open]"));

    assertTrue(mail.contains("Alice"));

    // The footer carries the settings link.
    assertTrue(mail.contains(FOOTER_KEY));
  }

  @Test
  public void testAGuestMailHasNoLinkReservedToUsers() throws Exception {
    // A guest with two other promoted dates.
    String mail = render(MAIL_TEMPLATE, true, "Thursday, October 22, 2026", "", 2, false);

    // The confirmation and the other dates.
    assertTrue(mail.contains("[Notification.agenda.event.participationConfirmed]"));
    assertTrue(mail.contains("Weekly sync"));
    // The stub joins the arguments, so the guest line carries the day and the count 2 as
    // "|Thursday, October 22, 2026|2".
    assertTrue(mail.contains("[Notification.agenda.event.participationConfirmed.otherDates|Thursday, October 22, 2026|2]"));

    // But there is no way into the calendar from a guest's mail.
    assertFalse(mail.contains(EVENT_URL));
    // FIRSTNAME, the footer link and the event URL stay bound for a guest (the URL as an empty
    // string). The template itself must leave out the open button, the greeting and the footer
    // when isGuest is true.
    assertFalse(mail.contains("[Notification.agenda.event.open]"));
    assertFalse(mail.contains("Alice"));
    assertFalse(mail.contains(FOOTER_KEY));
  }

  @Test
  public void testNoDateIsNamedOnAnEventNotRecurring() throws Exception {
    // Without a promoted date, neither the mail nor the push names a date.
    for (String template : new String[] { MAIL_TEMPLATE, PUSH_TEMPLATE }) {
      String message = render(template, false, "", "", 0, false);

      // These checks use key fragments, so any form of the date line (dateTime, otherDate,
      // otherDates, followingDates) makes them fail.
      assertFalse(template, message.contains("participationConfirmed.dateTime"));
      assertFalse(template, message.contains("participationConfirmed.other"));
      assertFalse(template, message.contains("participationConfirmed.followingDates"));
    }
  }

  @Test
  public void testTheThirdLineCountsTheOtherDates() throws Exception {
    for (String template : new String[] { MAIL_TEMPLATE, PUSH_TEMPLATE }) {
      // One date, and it is named with its time.
      String timed = "[Notification.agenda.event.participationConfirmed.dateTime|Thursday, October 22, 2026|10:00]";
      // With a time and no other dates, the line is the dateTime key with the day and the time as
      // its two arguments.
      assertTrue(template,
                 render(template, false, "Thursday, October 22, 2026", "10:00", 0, false).contains(timed));

      // One other date, then several: the count is given.
      assertTrue(template, render(template, false, "Thursday, October 22, 2026", "10:00", 1, false)
                                                                                                   .contains("[Notification.agenda.event.participationConfirmed.otherDate|"
                                                                                                       + timed + "]"));
      // With no time and four other dates, the plural key carries the day and the count. With
      // exactly one other date, the singular key instead wraps the whole timed line as its only
      // argument.
      assertTrue(template,
                 render(template,
                        false,
                        "Thursday, October 22, 2026",
                        "",
                        4,
                        false).contains("[Notification.agenda.event.participationConfirmed.otherDates|Thursday, October 22, 2026|4]"));

      // Open-ended: the following dates are mentioned without a count.
      String openEnded = render(template, false, "Thursday, October 22, 2026", "", 0, true);
      // Open-ended takes the followingDates key with the day only. The next assertion checks that
      // no other-date key appears, since otherDates is 0.
      assertTrue(template, openEnded.contains("[Notification.agenda.event.participationConfirmed.followingDates|Thursday, October 22, 2026]"));
      assertFalse(template, openEnded.contains("participationConfirmed.other"));
    }
  }

  private String render(String templatePath,
                        boolean guest,
                        String promotedDay,
                        String promotedTime,
                        int otherDates,
                        boolean openEnded) throws Exception {
    GroovyTemplate template = new GroovyTemplate(templatePath, templatePath, readTemplate(templatePath));

    Map<String, Object> binding = new HashMap<>();
    binding.put("_ctx", new TemplateContextStub());
    binding.put("_templateContext", new HashMap<String, Object>());
    binding.put("isGuest", guest);
    binding.put("eventTitle", "Weekly sync");
    // A guest gets an empty eventURL, matching what ParticipationConfirmedTemplateBuilderTest
    // expects the builder to give guests.
    binding.put("eventURL", guest ? "" : EVENT_URL);
    binding.put("FIRSTNAME", "Alice");
    binding.put("FOOTER_LINK", "http://host/portal/dw/settings");
    binding.put("LAST_UPDATED_TIME", "now");
    binding.put("promotedDay", promotedDay);
    binding.put("promotedTime", promotedTime);
    binding.put("otherDates", otherDates);
    binding.put("openEnded", openEnded);
    return template.render(binding);
  }

  private String readTemplate(String templatePath) throws IOException {
    File templateFile = new File(templatePath);
    assumeTrue("The template of the webapp module is not reachable from this module", templateFile.exists());
    return new String(Files.readAllBytes(templateFile.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Stands in for the template context: resource keys are rendered as
   * {@code [key|arg1|arg2]} so the tests can look for them.
   */
  public static class TemplateContextStub {
    public String getLanguage() {
      return "en";
    }

    /**
     * With null or no arguments, the result is just [key]. Otherwise each argument goes through
     * String.valueOf, so appRes("k", "Thu", 2) gives "[k|Thu|2]" and a null argument shows as
     * "null".
     */
    public String appRes(String key, Object... args) {
      if (args == null || args.length == 0) {
        return "[" + key + "]";
      }
      return "[" + key + "|" + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining("|")) + "]";
    }

    /** Returns the text unchanged. */
    public String escapeHTML(String text) {
      // Returning the text unchanged lets the assertions match raw strings. An "&amp;" in the
      // output is then the template's own doing.
      return text;
    }

    /** Includes nothing. */
    public void include(String path, Object templateContext) {
    }
  }
}
