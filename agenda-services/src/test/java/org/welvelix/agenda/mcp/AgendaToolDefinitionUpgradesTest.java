/*
 * Verifies two classpath resources against each other and against fixed expectations. One test
 * reads the upgrade file into a map from tool name to replaced digests. It recomputes each shipped
 * tool's digest from the definitions file and compares both with the two constant tables. The
 * other test walks the definitions file, checks the wording of each date-time parameter
 * description and counts how many it checked. Both tests parse the resources afresh on each call
 * through read and share only the one ObjectMapper.
 */
package org.welvelix.agenda.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.meeds.mcp.server.util.McpToolUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Checks the upgrade declarations against the committed definitions: each
 * changed tool lists exactly its earlier definitions, never the one it ships,
 * and the date-time parameters ask for the offset of the user's own timezone,
 * that is, of the dates the tools return.
 */
class AgendaToolDefinitionUpgradesTest {

  /**
   * Parses both resources and also serializes each input schema back to text for its digest, so
   * the digest input keeps the key order in which the file was parsed.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Expected contents of the upgrade file, keyed by tool name. The test compares these as sets, so
   * order within each list does not matter, but the key set must match the file's tools exactly.
   */
  private static final Map<String, List<String>> EARLIER_DEFINITIONS = Map.ofEntries(
      Map.entry("get_agenda_events", List.of("4eec61b664a8911fb609515b2cd80560303b7a3e702a72388de5c5f34f61a840",
                                             "5d5bd6f7b1639eb2ce5cebeed98c29098a9d41cd00ce883feb284db0aa1ff23e",
                                             "8b5670462601317028d0ef09e74c0c7ec5457ea3dfd5f6f534d280a52ddb33bd",
                                             "ee579de47b5e7fedaa2124458b39167b696163fd1f893931f0b9adbc0e19f786")),
      Map.entry("search_agenda_events", List.of("047f22d9274ebd2002f97c12f6b9bdad4592e18d23dd909cade840ce3545fd44")),
      Map.entry("create_agenda_event", List.of("229dda20ad9c187ee72b3646537b084c1f82a6c41479544cce211db085c1b84a",
                                               "4c1555e7ec370fce6fb7a8fd4aba7ec4e7c70be0aae7f686473ca132f660207b",
                                               "a39eaafd0a6ed603ce8dc33cd2a4a2156ae9b68defbd91d52154b9bb38bf1bee",
                                               "b2e8714336092892ffb49a110a1445911e941ad2569efd9834b610045ae3fada",
                                               "bca7ccf4154f6a914889a36cd88277125b4f98efc45e3fc8d7e78e6670acb1db",
                                               "c40f568f49faed91d44e4d0b1e0b7615b167ee0e6fa8a9e57e31070ce7072805",
                                               "d394288ed05842d5b23177fe3a6e2e63dd449a1605105983b95131e2e11012db")),
      Map.entry("update_agenda_event", List.of("3752071eb14116f72248914de09547ac131fa08a5161240be3847103e067910c",
                                               "7695dd7178e2b1373ddd4430458299be747727f65327233ea045fef67e477111",
                                               "ab7cc3fe6f64ae913d43fb0f14049c91d6253becfbabb205de3bf257e9bd572d",
                                               "dd9e7d73c66dde42e2f470c8bf9441072e1701fcb675cd704e74fd1eb2227d56")),
      Map.entry("cancel_agenda_event", List.of("5de9f5acf3e845eeb0578a56822eac19474039fed9f86e2102eb1f7908cbf69c",
                                               "9fb5f8da49db9e5d107f5d1bccda9b71afc9157c57d9ea1c1a800cd059561a5b",
                                               "ffaafa07f525e7e3de10aeb66aaa3d2d441a81566fd3db8d44b8d154da81e2f9")),
      Map.entry("decline_agenda_event_invitation",
                List.of("54fd8dfacaae1dc5b423d86fcd927e5c77b8ffd5b20bbdc18ff95201a3885413",
                        "a13fcd2e3983fa467afe4c7744c563f197102f8ba3383d66a401114dec910c1d",
                        "d5a5ac5903d1bca6341045f52db6520ea2386ba66c431ea2632d6eaccc847840")),
      Map.entry("create_date_poll", List.of("00868a8c37f54afc5612fb899406c15d6e98611e4e66d2c996cfe9b62e729285",
                                            "0f1756561ff2b2f89d48753804020319214f713196c714dff677e5ae7f300b10")),
      Map.entry("get_availability", List.of("532f8f3b5a6c0903911054d1eebddd85103953bc5e965fa45bbbeedadb027a61",
                                            "7b0ef6ec93441d7077beff0244375f1ea3693fa46790245c057515c3b0f5a69b",
                                            "a551b4b00d7810aa15c7dfeb2249ff2affa219dc329e1cc4a9c6575af1fd8d08",
                                            "b066fb64fc109f40b874f2fdd28186ffbb83ee0351e03112000bcc70b08d51bd",
                                            "e8cd717813f0f85615899622847a644476b72a6114833737338399406a656924")),
      Map.entry("suggest_meeting_time", List.of("2392a63794c57483e0e867d90eb5ec74204eb9d538b466bad609ae553e869a1e",
                                                "5cf3e7749d007d5abc654c66aeb97cdd60e8527c77b7d0dee02984f4151bc157",
                                                "8f9aedfd5c69678db3c08865d0024941d4799247b47950baa9b5a1a64c94add5",
                                                "8fb26d16785cb0effcd822bd835f7b663ec01ca00979a60dbb272a2bad1ab53e",
                                                "d9900e99254793c0bee58f452f1d5fcf27c44f4cf2e12ccaea0ebace92edec98")),
      Map.entry("get_schedule_conflicts", List.of("71239d23ba473a523e558c0b9fc961a06c91e0ec8530aa963d414a44596e0b3c")));

  /**
   * One digest per tool that must stay among its replaced definitions. Each value here also
   * appears in that tool's EARLIER_DEFINITIONS list, so the set comparison and this check agree.
   */
  private static final Map<String, String> BASE_DEFINITIONS = Map.ofEntries(
      Map.entry("get_agenda_events", "4eec61b664a8911fb609515b2cd80560303b7a3e702a72388de5c5f34f61a840"),
      Map.entry("create_agenda_event", "a39eaafd0a6ed603ce8dc33cd2a4a2156ae9b68defbd91d52154b9bb38bf1bee"),
      Map.entry("update_agenda_event", "ab7cc3fe6f64ae913d43fb0f14049c91d6253becfbabb205de3bf257e9bd572d"),
      Map.entry("decline_agenda_event_invitation", "54fd8dfacaae1dc5b423d86fcd927e5c77b8ffd5b20bbdc18ff95201a3885413"),
      Map.entry("cancel_agenda_event", "ffaafa07f525e7e3de10aeb66aaa3d2d441a81566fd3db8d44b8d154da81e2f9"),
      Map.entry("create_date_poll", "0f1756561ff2b2f89d48753804020319214f713196c714dff677e5ae7f300b10"),
      Map.entry("get_availability", "b066fb64fc109f40b874f2fdd28186ffbb83ee0351e03112000bcc70b08d51bd"),
      Map.entry("suggest_meeting_time", "5cf3e7749d007d5abc654c66aeb97cdd60e8527c77b7d0dee02984f4151bc157"),
      Map.entry("get_schedule_conflicts", "71239d23ba473a523e558c0b9fc961a06c91e0ec8530aa963d414a44596e0b3c"),
      Map.entry("search_agenda_events", "047f22d9274ebd2002f97c12f6b9bdad4592e18d23dd909cade840ce3545fd44"));

  @Test
  void eachChangedToolListsItsEarlierDefinitionsOnly() throws Exception {
    var replaced = replacedDefinitions();
    var shipped = shippedDigests();

    // Equal key sets mean the file names no extra tool and omits none, which also makes the get
    // below non-null for every name.
    Assertions.assertEquals(EARLIER_DEFINITIONS.keySet(), replaced.keySet());
    EARLIER_DEFINITIONS.forEach((name, earlier) -> {
      var digests = replaced.get(name);
      Assertions.assertEquals(Set.copyOf(earlier), Set.copyOf(digests), name);
      // Comparing sets ignores repeats, so this size check is what rejects a digest listed twice:
      // three entries holding two distinct digests give sizes 3 and 2 and fail.
      Assertions.assertEquals(digests.size(), Set.copyOf(digests).size(), name);
      // A tool must not list the definition it ships now, which shippedDigests recomputes from the
      // definitions file.
      Assertions.assertFalse(digests.contains(shipped.get(name)), name + " lists its shipped definition");
      Assertions.assertTrue(digests.contains(BASE_DEFINITIONS.get(name)),
                 name + " misses the definition feature/rtd shipped");
    });
  }

  @Test
  void theDateTimeParametersAskForTheUsersOffset() throws Exception {
    // Seven tools with two parameters plus one tool with a single parameter give the fifteen
    // checks asserted at the end.
    var parameters = Map.of("get_agenda_events", List.of("start", "end"),
                            "search_agenda_events", List.of("start", "end"),
                            "create_agenda_event", List.of("start", "end"),
                            "update_agenda_event", List.of("start", "end"),
                            "get_availability", List.of("start", "end"),
                            "suggest_meeting_time", List.of("window_start", "window_end"),
                            "get_schedule_conflicts", List.of("start", "end"),
                            "create_date_poll", List.of("proposed_slots"));
    int checked = 0;
    // Tools absent from the map get an empty list and are skipped. A tool named twice in the file
    // would be checked twice and push the count past fifteen.
    for (JsonNode tool : read("ai-tool-definitions.json").path("tools")) {
      for (String parameter : parameters.getOrDefault(tool.path("name").asText(), List.of())) {
        // path never returns null, so a missing schema, property or description fails the
        // containment assertion below rather than throwing a NullPointerException.
        String description = tool.path("input_schema").path("properties").path(parameter)
                                 .path("description").asText();
        Assertions.assertTrue(description.contains("with the user's own UTC offset, the one the dates this tool returns carry. "
          + "A value without an offset is read as UTC, or refused."), description);
        // On top of carrying the offset sentence, the description must not mention RFC3339
        // anywhere.
        Assertions.assertFalse(description.contains("RFC3339"), description);
        checked++;
      }
    }
    // Stops a renamed tool or parameter from being skipped silently, since fewer matches than
    // fifteen fail here.
    Assertions.assertEquals(15, checked);
  }

  private static Map<String, List<String>> replacedDefinitions() throws Exception {
    var replaced = new java.util.HashMap<String, List<String>>();
    // A missing tools array iterates as empty, which leaves the map empty and fails the key-set
    // assertion.
    for (JsonNode tool : read("ai-tool-definition-upgrades.json").path("tools")) {
      var digests = new ArrayList<String>();
      tool.path("replaced_definitions").forEach(digest -> digests.add(digest.asText()));
      // If the file names a tool twice, the later entry replaces the earlier one in the map.
      replaced.put(tool.path("name").asText(), digests);
    }
    return replaced;
  }

  private static Map<String, String> shippedDigests() throws Exception {
    var digests = new HashMap<String, String>();
    for (JsonNode tool : read("ai-tool-definitions.json").path("tools")) {
      // The digest is computed from the description text and the serialized input schema only, not
      // the name, so editing either of those two changes the value compared with the replaced
      // lists.
      digests.put(tool.path("name").asText(),
                  McpToolUtils.definitionDigest(tool.path("description").asText(),
                                                MAPPER.writeValueAsString(tool.path("input_schema"))));
    }
    return digests;
  }

  private static JsonNode read(String resource) throws Exception {
    // Resources are looked up through the tool class's class loader, so names resolve from the
    // classpath root. The stream is closed once it has been parsed.
    try (InputStream input = AgendaEventMcpTool.class.getClassLoader().getResourceAsStream(resource)) {
      return MAPPER.readTree(input);
    }
  }

}
