/*
 * Loads the collaborative-activity declaration from the test classpath as a raw JSON map. It then
 * checks the module list, the counted operations in order, the excluded activity type, the absence
 * of two keys, and two label keys.
 */
package org.welvelix.agenda.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.ObjectMapper;

/**
 * Checks the declaration of the Agenda activities counted as collaborative
 * activities.
 */
class CollaborativeActivityDeclarationTest {

  private static final String DECLARATION_FILE = "analytics-collaborative-activities.json";

  @Test
  void theDeclarationCountsTheEventActionsAndExcludesTheSubscriptionAnnouncement() throws IOException {
    Map<String, Object> declaration;
    try (InputStream content = getClass().getClassLoader().getResourceAsStream(DECLARATION_FILE)) {
      assertNotNull(content, "the declaration ships at the root of agenda-services, which lands in /lib");
      // Binding to a plain Map turns JSON arrays into Lists and JSON objects into Maps, so the
      // expectations below compare with List.of and cast the labels entry.
      declaration = new ObjectMapper().readValue(content, Map.class);
    }

    // one entry for the agenda module
    assertEquals(List.of("agenda"), declaration.get("modules"));

    // the event operations are the ones counted
    assertEquals(List.of("eventCreated",
                         "eventUpdated",
                         "eventResponse"),
                 declaration.get("operations"));

    // the subscription announcement is excluded from the count
    assertEquals(List.of("agendaCalendarSubscription"),
                 declaration.get("excludedActivityTypes"));

    // These checks fail if either key is present at all, even with an empty value.
    assertFalse(declaration.containsKey("legacyOperations"));
    assertFalse(declaration.containsKey("browserOperations"));

    @SuppressWarnings("unchecked")
    Map<String, Object> labels = (Map<String, Object>) declaration.get("labels");
    assertEquals("agenda.collaborativeActivity.help.title", labels.get("title"));
    assertEquals(List.of("agenda.collaborativeActivity.help.counted"), labels.get("counted"));
  }

}
