/*
 * Checks the agenda tool definitions loaded from ai-tool-definitions.json on the test classpath
 * against fixed lists of tool names, argument lists and space roles. It also runs
 * McpToolSpaceScopeService over those definitions with mocked space resolvers to see which calls
 * pass, are rewritten or are refused. Each test reloads the definitions through shipped(), which
 * indexes them by tool name, so tests share no state beyond the constant name sets and the shared
 * ObjectMapper. Adding, renaming or rescoping a tool in the JSON means updating these sets,
 * because several assertions compare whole sets and maps for equality.
 */
package org.welvelix.agenda.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.meeds.mcp.server.constant.Origin;
import io.meeds.mcp.server.model.ActingIdentity;
import io.meeds.mcp.server.model.SimpleToolDefinition;
import io.meeds.mcp.server.model.SpaceScopeDeclaration;
import io.meeds.mcp.server.model.SpaceScopeRefusedException;
import io.meeds.mcp.server.plugin.SpaceScopeResolver;
import io.meeds.mcp.server.service.McpToolSpaceScopeService;
import io.meeds.mcp.server.util.McpToolUtils;

import java.net.URL;
import java.time.ZoneId;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.welvelix.agenda.model.EventDateOption;
import org.welvelix.agenda.service.AgendaEventDatePollService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;

/**
 * Checks that the shipped agenda tool definitions declare the expected space
 * scopes, and that the scope service enforces them as declared.
 */
class AgendaToolDefinitionSpaceScopeTest {

  /**
   * Tools scoped by a space named directly in the call through the space_id argument; reads among
   * them get the asker's space filled in when it is left out.
   */
  private static final Set<String> SPACE_TOOLS = Set.of("get_agenda_events",
                                                        "search_agenda_events",
                                                        "get_availability",
                                                        "suggest_meeting_time",
                                                        "create_agenda_event",
                                                        "create_date_poll");

  /**
   * Tools scoped through an object id (an event or a date option) that a named resolver turns into
   * a space before it is compared with the asker's space.
   */
  private static final Set<String> OBJECT_TOOLS = Set.of("get_agenda_event_by_id",
                                                         "get_event_attendees",
                                                         "get_date_poll_results",
                                                         "get_event_conference",
                                                         "update_agenda_event",
                                                         "delete_agenda_event",
                                                         "cancel_agenda_event",
                                                         "set_event_conference",
                                                         "invite_users_to_agenda_event",
                                                         "invite_space_to_agenda_event",
                                                         "confirm_date_poll");

  /** Tools that create, change, confirm or delete anything. */
  private static final Set<String> WRITES = Set.of("create_agenda_event",
                                                   "create_date_poll",
                                                   "update_agenda_event",
                                                   "delete_agenda_event",
                                                   "cancel_agenda_event",
                                                   "set_event_conference",
                                                   "invite_users_to_agenda_event",
                                                   "invite_space_to_agenda_event",
                                                   "confirm_date_poll");

  /** Tools that are shipped without any space scope. */
  private static final Set<String> REFUSED = Set.of("get_schedule_conflicts",
                                                    "accept_agenda_event_invitation",
                                                    "decline_agenda_event_invitation",
                                                    "respond_to_agenda_event",
                                                    "set_event_reminders",
                                                    "vote_date_poll");

  /**
   * Shared by the tests that read schema strings and the raw definitions file; it is only used to
   * read JSON trees, never to write them.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  @Test
  void declaredToolsAreTheExpectedOnes() {
    // Reloaded from the classpath on each call, so a test can't see changes made by another test.
    Map<String, SimpleToolDefinition> shipped = shipped();
    // TreeSet keeps both sides sorted, so a failure message lists the names in a stable order;
    // Set.equals compares the contents only, whatever the implementation.
    Set<String> declared = shipped.values()
                                  .stream()
                                  .filter(tool -> tool.getSpaceScope() != null)
                                  .map(SimpleToolDefinition::getName)
                                  .collect(Collectors.toCollection(TreeSet::new));
    Set<String> expected = Stream.concat(SPACE_TOOLS.stream(), OBJECT_TOOLS.stream())
                                 .collect(Collectors.toCollection(TreeSet::new));
    assertEquals(expected, declared);

    // Refused tools are shipped, but declare no space scope.
    for (String name : REFUSED) {
      assertTrue(shipped.containsKey(name), name);
      // A null scope is what marks a tool as unscoped in the parsed model, so any declared scope
      // on these names fails here.
      assertEquals(null, shipped.get(name).getSpaceScope(), name);
    }

    // Every shipped tool is either scoped or refused, so a new tool has to
    // be classified here.
    assertEquals(shipped.keySet(),
                 Stream.of(expected, REFUSED)
                       .flatMap(Collection::stream)
                       .collect(Collectors.toSet()));

    // Only scoped tools are walked, so getSpaceScope() is non-null for every name in this loop.
    declared.forEach(name -> {
      SimpleToolDefinition tool = shipped.get(name);
      SpaceScopeDeclaration scope = tool.getSpaceScope();
      boolean write = WRITES.contains(name);

      // Writes are neither read tools nor run without approval.
      assertNotNull(tool.getAnnotations(), name);
      // A read tool is exactly one outside WRITES, so a write mistakenly hinted read-only, or a
      // read missing its hint, fails on this line.
      assertEquals(!write, McpToolSpaceScopeService.isReadTool(tool), name);
      assertEquals(write, tool.isRequireApproval(), name);

      // The write flag is passed in, so the same declaration can be judged well formed for a read
      // but not for a write, or the reverse.
      assertTrue(scope.isWellFormedFor(write), name);

      // Three shapes are accepted: space tools by space_id, confirm_date_poll by date option, and
      // every other object tool by event_id through the resolver named event.
      if (SPACE_TOOLS.contains(name)) {
        assertTrue(scope.isSpaceKind(), name);
        assertEquals("space_id", scope.getSpaceArg(), name);
        // A create is refused outright when its space is left out; a read
        // fills the asker's space in instead.
        assertEquals(!write, scope.isUseScopeWhenAbsent(), name);
      } else if ("confirm_date_poll".equals(name)) {
        assertTrue(scope.isObjectKind(), name);
        // The poll is reached through the date option being confirmed.
        assertEquals("date_option_id", scope.getObjectArg(), name);
        assertEquals("event_date_option", scope.getResolver(), name);
      } else {
        assertTrue(scope.isObjectKind(), name);
        assertEquals("event_id", scope.getObjectArg(), name);
        assertEquals("event", scope.getResolver(), name);
      }
    });
  }

  /**
   * The arguments each scoped tool accepts, checked against the properties
   * of its input schema.
   */
  @Test
  void acceptedArgumentsAreTheExpectedSchemaProperties() throws Exception {
    // getAllowedArgs is compared as a List, so the order in the JSON matters; reordering allowed
    // arguments there breaks these assertions even when the set is unchanged.
    Map<String, SimpleToolDefinition> shipped = shipped();
    List<String> recurrence = List.of("recurrence_frequency",
                                      "recurrence_interval",
                                      "recurrence_until",
                                      "recurrence_count");

    // The scope argument itself (space_id or event_id) is not in these lists; it is added
    // separately when the accepted arguments are built below.
    assertEquals(List.of("start", "end", "limit"), allowed(shipped.get("get_agenda_events")));
    assertEquals(List.of("query", "start", "end"), allowed(shipped.get("search_agenda_events")));
    assertEquals(Stream.concat(Stream.of("summary", "description", "location", "start", "end"),
                               recurrence.stream())
                       .toList(),
                 allowed(shipped.get("create_agenda_event")));
    assertEquals(Stream.concat(Stream.of("summary", "description", "location", "start", "end"),
                               recurrence.stream())
                       .toList(),
                 allowed(shipped.get("update_agenda_event")));
    assertEquals(List.of("title", "proposed_slots", "description"),
                 allowed(shipped.get("create_date_poll")));
    // Besides its event_id, a cancel takes only the occurrence to cancel.
    assertEquals(List.of("occurrence_id"), allowed(shipped.get("cancel_agenda_event")));
    assertEquals(List.of("usernames", "start", "end"),
                 allowed(shipped.get("get_availability")));
    assertEquals(List.of("attendees", "duration_minutes", "window_start", "window_end", "constraints"),
                 allowed(shipped.get("suggest_meeting_time")));
    assertEquals(List.of("url", "type"), allowed(shipped.get("set_event_conference")));
    assertEquals(List.of("attendee_usernames"), allowed(shipped.get("invite_users_to_agenda_event")));
    // Here space_id is an ordinary allowed argument naming the space to invite, while scope still
    // comes from event_id.
    assertEquals(List.of("space_id"), allowed(shipped.get("invite_space_to_agenda_event")));
    // Nothing but the date option id itself.
    assertEquals(List.of(), allowed(shipped.get("confirm_date_poll")));

    // These two accept fail_on_conflict only when it is false.
    for (String name : List.of("create_agenda_event", "update_agenda_event")) {
      // False-only arguments are kept apart from allowed ones, so fail_on_conflict must not also
      // appear in the allowed lists checked above.
      assertEquals(List.of("fail_on_conflict"), shipped.get(name).getSpaceScope().getFalseOnlyArgs(), name);
    }

    // Every argument a scoped tool accepts has to be in its schema.
    for (SimpleToolDefinition tool : shipped.values()) {
      SpaceScopeDeclaration scope = tool.getSpaceScope();
      if (scope == null) {
        continue;
      }
      // path() returns a missing node when properties is absent, so has() is false and the
      // assertion fails with the tool and argument named instead of throwing.
      JsonNode properties = MAPPER.readTree(tool.inputSchema()).path("properties");
      // Accepted arguments are the allowed ones, the false-only ones, and the single scope
      // argument chosen by kind; a null false-only list counts as empty.
      List<String> accepted = Stream.of(allowed(tool),
                                        scope.getFalseOnlyArgs() == null ? List.<String> of() : scope.getFalseOnlyArgs(),
                                        List.of(scope.isSpaceKind() ? scope.getSpaceArg() : scope.getObjectArg()))
                                    .flatMap(Collection::stream)
                                    .toList();
      // An accepted argument absent from the schema fails, with the message naming the tool and
      // the argument.
      accepted.forEach(argument -> assertTrue(properties.has(argument),
                                            tool.getName() + " takes " + argument));

      // Other users' names are accepted only by the tools made for them.
      assertEquals("invite_users_to_agenda_event".equals(tool.getName()),
                   accepted.contains("attendee_usernames"),
                   tool.getName());
      // Each user-list argument must be accepted by exactly one tool; the boolean equality fails
      // both when its own tool lacks it and when another tool accepts it.
      assertEquals("suggest_meeting_time".equals(tool.getName()),
                   accepted.contains("attendees"),
                   tool.getName());
      assertEquals("get_availability".equals(tool.getName()),
                   accepted.contains("usernames"),
                   tool.getName());

      // The space is named by id only.
      assertFalse(accepted.contains("space"), tool.getName());
      // No scoped tool may accept this argument, whatever its schema contains.
      assertFalse(accepted.contains("rank_slots_by_availability"), tool.getName());
    }
  }

  @Test
  void shippedDefinitionsAreEnforcedAsDeclared() {
    // Named event so the object tools' resolver reference finds it; event 100 lies in space 12,
    // event 200 in space 13, and any other id gets Mockito's default return.
    SpaceScopeResolver resolver = mock(SpaceScopeResolver.class);
    when(resolver.getName()).thenReturn("event");
    when(resolver.spaceOf("100")).thenReturn(12L);
    when(resolver.spaceOf("200")).thenReturn(13L);
    ObjectProvider<SpaceScopeResolver> provider = mock(ObjectProvider.class);
    // thenAnswer builds a fresh Stream on every call; a single Stream returned by thenReturn could
    // be consumed only once, and a second orderedStream call would fail.
    when(provider.orderedStream()).thenAnswer(invocation -> Stream.of(resolver));
    McpToolSpaceScopeService service = new McpToolSpaceScopeService(provider);
    // Both identities are anchored in space 12; read is an agent started by a mention, proposal a
    // person acting through a proposal, and the tests below show which tools each may call.
    ActingIdentity read = ActingIdentity.agent("agent", "ASSISTANT", Origin.MENTION, 12L);
    ActingIdentity proposal = ActingIdentity.person("john", Origin.PROPOSAL, 12L);
    Map<String, SimpleToolDefinition> shipped = shipped();

    // A space read without a space gets the asker's space filled in.
    String filled = service.enforce("get_agenda_events", shipped.get("get_agenda_events"),
                                    "{\"limit\":5}", read);
    // A changed call comes back as a new JSON string, so the check is on its text:
    // get_agenda_events without space_id gets space_id 12, the asker's space.
    assertTrue(filled.contains("\"space_id\":12"), filled);
    // An explicit other space is refused, not rewritten, even though an absent one would have been
    // filled in.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce("get_agenda_events", shipped.get("get_agenda_events"),
                                       "{\"space_id\":13}", read));
    // A zero id is not a space.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce("get_agenda_events", shipped.get("get_agenda_events"),
                                       "{\"space_id\":0}", read));

    // Availability and suggestions are scoped the same way.
    String availability = service.enforce("get_availability", shipped.get("get_availability"),
                                          "{\"usernames\":[\"mary\"],\"start\":\"a\",\"end\":\"b\"}", read);
    assertTrue(availability.contains("\"space_id\":12"), availability);
    String suggestion = service.enforce("suggest_meeting_time", shipped.get("suggest_meeting_time"),
                                        "{\"attendees\":[\"mary\"],\"duration_minutes\":30}", read);
    assertTrue(suggestion.contains("\"space_id\":12"), suggestion);
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce("suggest_meeting_time", shipped.get("suggest_meeting_time"),
                                       "{\"attendees\":[\"mary\"],\"space_id\":13}", read));

    // Already pointing into the space: nothing to change.
    String event = "{\"event_id\":100}";
    // assertSame proves the service hands back the very same String when no change is needed,
    // rather than re-serialising it; an equal but new string would fail.
    assertSame(event, service.enforce("get_agenda_event_by_id", shipped.get("get_agenda_event_by_id"),
                                      event, read));
    // Outside it, or not resolved to any space: both refused.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce("get_agenda_event_by_id", shipped.get("get_agenda_event_by_id"),
                                       "{\"event_id\":200}", read));
    // Event 300 is not stubbed, so the resolver gives no space 12 and the call is refused.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce("get_agenda_event_by_id", shipped.get("get_agenda_event_by_id"),
                                       "{\"event_id\":300}", read));

    // A create in the asker's space goes through unchanged.
    String create = "{\"space_id\":12,\"summary\":\"Sync\",\"start\":\"a\",\"end\":\"b\"}";
    // Event creation takes the proposal identity; the same arguments are refused under the mention
    // identity further down.
    assertSame(create, service.enforce("create_agenda_event", shipped.get("create_agenda_event"),
                                       create, proposal));
    // An argument outside the allowed ones is refused.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce("create_agenda_event", shipped.get("create_agenda_event"),
                                       "{\"space_id\":12,\"summary\":\"s\",\"attendee_usernames\":[\"mary\"]}",
                                       proposal));
    // fail_on_conflict may only be false.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce("create_agenda_event", shipped.get("create_agenda_event"),
                                       "{\"space_id\":12,\"summary\":\"s\",\"fail_on_conflict\":true}",
                                       proposal));
    // A space given by name through a space argument is refused: space is not an allowed argument,
    // and space_id is absent.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce("create_agenda_event", shipped.get("create_agenda_event"),
                                       "{\"space\":\"Other\",\"summary\":\"s\"}", proposal));
    // Creates do not fill in an absent space, unlike reads, so leaving space_id out is refused.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce("create_agenda_event", shipped.get("create_agenda_event"),
                                       "{\"summary\":\"s\"}", proposal));
    // Identical arguments to the passing create above; only the identity differs, and the mention
    // run is refused.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce("create_agenda_event", shipped.get("create_agenda_event"),
                                       create, read));

    // Invitations go through only for an event of the asker's space.
    String invite = "{\"event_id\":100,\"attendee_usernames\":[\"mary\"]}";
    // Event 100 resolves to space 12, the asker's space, so the call is returned untouched.
    assertSame(invite, service.enforce("invite_users_to_agenda_event",
                                       shipped.get("invite_users_to_agenda_event"), invite, proposal));
    // space_id is allowed here as the space to invite, and event_id decides the scope.
    String inviteSpace = "{\"event_id\":100,\"space_id\":12}";
    assertSame(inviteSpace, service.enforce("invite_space_to_agenda_event",
                                            shipped.get("invite_space_to_agenda_event"), inviteSpace, proposal));
    // Event 200 resolves to space 13, so the invitation is refused even though the names are
    // valid.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce("invite_users_to_agenda_event",
                                       shipped.get("invite_users_to_agenda_event"),
                                       "{\"event_id\":200,\"attendee_usernames\":[\"mary\"]}", proposal));
    // A space id is not an argument of the user invitation.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce("invite_users_to_agenda_event",
                                       shipped.get("invite_users_to_agenda_event"),
                                       "{\"event_id\":100,\"attendee_usernames\":[\"mary\"],\"space_id\":12}",
                                       proposal));
    // Without event_id there is nothing to resolve a space from, so the call is refused.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce("invite_users_to_agenda_event",
                                       shipped.get("invite_users_to_agenda_event"),
                                       "{\"attendee_usernames\":[\"mary\"]}", proposal));
    // The mention identity may not invite, even for an event in its own space.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce("invite_users_to_agenda_event",
                                       shipped.get("invite_users_to_agenda_event"),
                                       invite, read));
    // The space being invited is 12, but the event lives in space 13; the event decides, so the
    // call is refused.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce("invite_space_to_agenda_event",
                                       shipped.get("invite_space_to_agenda_event"),
                                       "{\"event_id\":200,\"space_id\":12}", proposal));
  }

  @Test
  void aDatePollIsConfirmedThroughADateOfThePollsSpace() {
    // A date option belongs to the space of its event.
    AgendaEventDatePollService datePollService = mock(AgendaEventDatePollService.class);
    // The event resolver is mocked by class, with the same event-to-space mapping as the previous
    // test.
    AgendaEventSpaceScopeResolver eventResolver = mock(AgendaEventSpaceScopeResolver.class);
    when(eventResolver.spaceOf("100")).thenReturn(12L);
    when(eventResolver.spaceOf("200")).thenReturn(13L);

    // Option 7 belongs to event 100 (space 12), option 8 to event 200 (space 13); option 9 is
    // unstubbed, so the mocked service returns null for it.
    EventDateOption inSpace = new EventDateOption();
    inSpace.setEventId(100L);
    EventDateOption outside = new EventDateOption();
    outside.setEventId(200L);
    // any() matches whatever second argument the resolver passes, so only the option id decides
    // which option comes back.
    when(datePollService.getEventDateOption(eq(7L), any())).thenReturn(inSpace);
    when(datePollService.getEventDateOption(eq(8L), any())).thenReturn(outside);

    // The real date option resolver is used, so option 7 leads, by event 100, to space 12 through
    // the mocks above.
    AgendaEventDateOptionSpaceScopeResolver resolver =
                                                     new AgendaEventDateOptionSpaceScopeResolver(datePollService,
                                                                                                 eventResolver);
    // Fresh stream per call, as in the previous test; this provider offers only the date option
    // resolver.
    ObjectProvider<SpaceScopeResolver> provider = mock(ObjectProvider.class);
    when(provider.orderedStream()).thenAnswer(invocation -> Stream.of(resolver));
    McpToolSpaceScopeService service = new McpToolSpaceScopeService(provider);

    ActingIdentity proposal = ActingIdentity.person("john", Origin.PROPOSAL, 12L);
    ActingIdentity read = ActingIdentity.agent("agent", "ASSISTANT", Origin.MENTION, 12L);
    // Taken from the shipped definitions, so the declared object argument and resolver name are
    // the ones enforced.
    SimpleToolDefinition tool = shipped().get("confirm_date_poll");

    // One of this space's dates lets the call go through - nothing to
    // change, so nothing changed.
    String confirm = "{\"date_option_id\":7}";
    // Same instance returned: option 7 leads to the asker's space 12 and nothing had to be filled
    // in.
    assertSame(confirm, service.enforce("confirm_date_poll", tool, confirm, proposal));

    // The same date is refused to a mention run.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce("confirm_date_poll", tool, confirm, read));
    // Each case fails for a different reason: another space, no option found, a zero id, an
    // argument not allowed, and no object id at all.
    for (String refused : List.of("{\"date_option_id\":8}",      // another space's
                                  "{\"date_option_id\":9}",      // unknown
                                  "{\"date_option_id\":0}",      // zero id
                                  "{\"date_option_id\":7,\"event_id\":100}", // extra argument
                                  "{}")) {                       // the date option id, left out
      // The JSON string is the failure message, so a failing case names itself.
      assertThrows(SpaceScopeRefusedException.class,
                   () -> service.enforce("confirm_date_poll", tool, refused, proposal),
                   refused);
    }
  }

  @Test
  void theConflictReportIsSaidLeftOutOfALimitedRun() throws Exception {
    // The exact phrase is checked on the tool descriptions and on the fail_on_conflict schema
    // description, so rewording it in the JSON means updating leftOut.
    Map<String, SimpleToolDefinition> shipped = shipped();
    String leftOut = "a run limited to a space, the conflict report is left out";
    for (String name : List.of("create_agenda_event", "update_agenda_event", "confirm_date_poll")) {
      assertTrue(shipped.get(name).getDescription().contains(leftOut), name);
    }
    // The fail_on_conflict schema description says so too.
    for (String name : List.of("create_agenda_event", "update_agenda_event")) {
      // Missing nodes along the path give an empty string, so a missing description fails the
      // contains check instead of throwing.
      String probe = MAPPER.readTree(shipped.get(name).inputSchema())
                           .path("properties")
                           .path("fail_on_conflict")
                           .path("description")
                           .asText();
      assertTrue(probe.contains(leftOut), name);
    }
  }

  /**
   * Loads the definitions from the test classpath and maps them by name; Collectors.toMap throws
   * on a duplicate name, so two tools sharing a name fail any test that calls this.
   */
  private static Map<String, SimpleToolDefinition> shipped() {
    URL url = AgendaToolDefinitionSpaceScopeTest.class.getClassLoader()
                                                      .getResource("ai-tool-definitions.json");
    // Fails with a clear message rather than passing a null URL to the parser.
    assertNotNull(url, "ai-tool-definitions.json is not on the classpath");
    return McpToolUtils.parseToolDefinitions(url)
                       .stream()
                       .collect(Collectors.toMap(SimpleToolDefinition::getName, tool -> tool));
  }

  /**
   * A scope with no allowed list counts as allowing no extra arguments.
   */
  private static List<String> allowed(SimpleToolDefinition tool) {
    List<String> allowed = tool.getSpaceScope().getAllowedArgs();
    return allowed == null ? List.of() : allowed;
  }

  /**
   * Every space-scoped write declares the space role the asker needs;
   * read-only tools declare none.
   */
  @Test
  void spaceScopedWritesDeclareTheAskersSpaceRole() throws Exception {
    // The raw JSON is read rather than the parsed model, because space_role and space_admin are
    // checked as keys in the file.
    Map<String, String> roles = new HashMap<>();
    JsonNode definitions = MAPPER.readTree(AgendaToolDefinitionSpaceScopeTest.class.getClassLoader()
                                                                                    .getResource("ai-tool-definitions.json")
                                                                                    .openStream());
    // path() yields a missing node on absent keys, so tools without a space_scope object are
    // skipped and a file without a tools array gives an empty loop.
    for (JsonNode tool : definitions.path("tools")) {
      String name = tool.path("name").asText();
      JsonNode scope = tool.path("space_scope");
      if (!scope.isObject()) {
        continue;
      }
      // readOnlyHint defaults to false, so a tool without the hint is treated as a write and must
      // name a role.
      if (tool.path("annotations").path("readOnlyHint").asBoolean(false)) {
        assertFalse(scope.has("space_role"), name);
        continue;
      }
      assertTrue(scope.has("space_role"), name);
      roles.put(name, scope.path("space_role").asText());
      // space_admin also defaults to false; where true, the role already stored must be manager.
      if (scope.path("space_admin").asBoolean(false)) {
        // A space administration tool needs the manager role.
        assertEquals("manager", roles.get(name), name);
      }
    }
    // Map equality means every scoped write has exactly the listed role and no tool outside this
    // map declares one.
    assertEquals(SPACE_ROLES, roles);
  }

  /**
   * Creates need the redactor role; every tool acting on an existing event or poll needs editor.
   */
  private static final Map<String, String> SPACE_ROLES = Map.of("cancel_agenda_event", "editor",
                                                                "confirm_date_poll", "editor",
                                                                "create_agenda_event", "redactor",
                                                                "create_date_poll", "redactor",
                                                                "delete_agenda_event", "editor",
                                                                "invite_space_to_agenda_event", "editor",
                                                                "invite_users_to_agenda_event", "editor",
                                                                "set_event_conference", "editor",
                                                                "update_agenda_event", "editor");

}
