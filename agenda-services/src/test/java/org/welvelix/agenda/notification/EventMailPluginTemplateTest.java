/*
 * Renders the event mail template from the classpath with a fixed binding. Each test varies only
 * the modification type, the event status and the guest and creator flags, then checks which
 * labels and links the output holds. Labels come out as [key|arguments], so a test can check a
 * label and its argument as plain text.
 */
package org.welvelix.agenda.notification;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.welvelix.groovyscript.GroovyTemplate;
import org.junit.Test;

/**
 * Renders the event mail, EventMailPlugin: the invitation, the change notice and the cancellation.
 */
public class EventMailPluginTemplateTest {

  /**
   * The classpath path read by render. It is also the template's id and name.
   */
  private static final String TEMPLATE = "conf/agenda/templates/notification/mail/EventMailPlugin.gtmpl";

  /**
   * The template writes this link into href with & escaped as &amp;, so the tests look for the
   * escaped form.
   */
  private static final String ACCEPT   = "http://host/rest/response?eventId=1&response=ACCEPTED";

  /**
   * The footer label with FOOTER_LINK as its argument.
   */
  private static final String FOOTER   = "[Notification.label.footer|http://host/portal/dw/settings]";

  /**
   * The template context of the participation test: labels render as {@code [key|arguments]} and
   * escapeHTML leaves the text unchanged.
   */
  public static class TemplateContextStub extends EventParticipationConfirmedTemplatesTest.TemplateContextStub {
  }

  @Test
  public void testAnInvitationOffersTheAnswersAndTheDetails() throws Exception {
    // A new, confirmed event for an invitee who is neither guest nor creator. The mail shows the
    // answer links, the conference link, the location, the open link and the footer.
    String mail = render("ADDED", "CONFIRMED", false, false);

    assertTrue(mail, mail.contains("[Notification.agenda.event.invitation|Creator name]"));
    assertTrue(mail, mail.contains("href=\"" + ACCEPT.replace("&", "&amp;") + "\""));
    assertTrue(mail, mail.contains("[Notification.agenda.event.answer.no]"));
    assertTrue(mail, mail.contains("href=\"http://host/conference/call-1\""));
    assertTrue(mail, mail.contains("Meeting room"));
    assertTrue(mail, mail.contains("[Notification.agenda.event.open]"));
    assertTrue(mail, mail.contains(FOOTER));
  }

  @Test
  public void testTheCreatorIsToldTheChangeWithoutAnswersToGive() throws Exception {
    // An update sent to the creator. The modifier's profile link sits inside the label, and no
    // answer link appears.
    String mail = render("UPDATED", "CONFIRMED", false, true);

    assertTrue(mail, mail.contains("[Notification.agenda.event.updated|<a href=\"http://host/portal/dw/profile/modifier\""));
    assertFalse(mail, mail.contains(ACCEPT.replace("&", "&amp;")));
    assertTrue(mail, mail.contains("[Notification.agenda.event.open]"));
  }

  @Test
  public void testAGuestToldOfACancellationHasNothingLeftToAnswerOrOpen() throws Exception {
    // A cancellation for a guest leaves out the answer, open and greeting labels and the footer.
    String mail = render("UPDATED", "CANCELLED", true, false);

    // Only the label key is checked. Its argument is not.
    assertTrue(mail, mail.contains("[Notification.agenda.event.canceled|"));
    assertFalse(mail, mail.contains("[Notification.agenda.event.answer."));
    assertFalse(mail, mail.contains("[Notification.agenda.event.open]"));
    assertFalse(mail, mail.contains("[Notification.agenda.greeting"));
    assertFalse(mail, mail.contains(FOOTER));
  }

  private String render(String modificationType, String eventStatus, boolean guest, boolean creator) throws Exception {
    // Each value the template reads, with the same values for every test.
    Map<String, Object> binding = new HashMap<>();
    // _ctx is the stub that renders labels.
    binding.put("_ctx", new TemplateContextStub());
    // An empty template context.
    binding.put("_templateContext", new HashMap<String, Object>());
    binding.put("modificationType", modificationType);
    binding.put("eventStatus", eventStatus);
    binding.put("isGuest", guest);
    binding.put("isCreator", creator);
    binding.put("eventTitle", "Event title");
    binding.put("creatorName", "Creator name");
    binding.put("modifierName", "Modifier name");
    binding.put("modifierProfileUrl", "http://host/portal/dw/profile/modifier");
    binding.put("acceptedResponseURL", ACCEPT);
    binding.put("declinedResponseURL", "http://host/rest/response?eventId=1&response=DECLINED");
    binding.put("tentativeResponseURL", "http://host/rest/response?eventId=1&response=TENTATIVE");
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
    binding.put("attendees", "Alice, Bob");
    binding.put("conference", "http://host/conference/call-1");
    // Read through the class loader, so the template must be on the test classpath.
    try (InputStream template = getClass().getClassLoader().getResourceAsStream(TEMPLATE)) {
      // Decodes the bytes as UTF-8 and renders them with this binding.
      return new GroovyTemplate(TEMPLATE, TEMPLATE, new String(template.readAllBytes(), UTF_8)).render(binding);
    }
  }
}
