// Stand-in for the MCP server's space scope enforcement: checks, before a tool runs, that a run limited to a space stays in it.
package io.meeds.mcp.server.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.ObjectProvider;

import io.meeds.mcp.server.model.ActingIdentity;
import io.meeds.mcp.server.model.SimpleToolDefinition;
import io.meeds.mcp.server.model.SpaceScopeDeclaration;
import io.meeds.mcp.server.model.SpaceScopeRefusedException;
import io.meeds.mcp.server.plugin.SpaceScopeResolver;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

public class McpToolSpaceScopeService {

  private static final ObjectMapper                MAPPER = JsonMapper.builder().build();

  private final ObjectProvider<SpaceScopeResolver> resolvers;

  public McpToolSpaceScopeService(ObjectProvider<SpaceScopeResolver> resolvers) {
    this.resolvers = resolvers;
  }

  /**
   * A read tool is declared read-only and runs without approval.
   */
  public static boolean isReadTool(SimpleToolDefinition tool) {
    Map<String, Object> annotations = tool.getAnnotations();
    return annotations != null && Boolean.TRUE.equals(annotations.get("readOnlyHint")) && !tool.isRequireApproval();
  }

  /**
   * Checks the arguments of a tool call made in a run limited to the identity's space.
   *
   * @return the arguments, the same instance when nothing changes, or with the space of the run
   *         filled in when a read leaves its space argument out
   * @throws SpaceScopeRefusedException when the call could reach beyond the space
   */
  public String enforce(String toolName, SimpleToolDefinition tool, String arguments, ActingIdentity identity) {
    SpaceScopeDeclaration scope = tool.getSpaceScope();
    boolean write = !isReadTool(tool);
    if (scope == null || !scope.isWellFormedFor(write)) {
      throw refused(toolName, "declares no valid space scope");
    }
    if (write && identity.origin().isReadOnly()) {
      throw refused(toolName, "writes, and this run may only read");
    }
    ObjectNode values = parse(toolName, arguments);
    List<String> accepted = new ArrayList<>();
    if (scope.getAllowedArgs() != null) {
      accepted.addAll(scope.getAllowedArgs());
    }
    if (scope.getFalseOnlyArgs() != null) {
      accepted.addAll(scope.getFalseOnlyArgs());
      scope.getFalseOnlyArgs().stream().filter(values::has).forEach(name -> {
        if (!values.get(name).isBoolean() || values.get(name).booleanValue()) {
          throw refused(toolName, "accepts " + name + " only as false");
        }
      });
    }
    String targetArg = scope.isSpaceKind() ? scope.getSpaceArg() : scope.getObjectArg();
    accepted.add(targetArg);
    values.propertyNames().stream().filter(name -> !accepted.contains(name)).findFirst().ifPresent(name -> {
      throw refused(toolName, "takes no argument " + name + " here");
    });
    if (scope.isSpaceKind() && !values.has(targetArg) && scope.isUseScopeWhenAbsent()) {
      values.put(targetArg, identity.spaceId());
      return MAPPER.writeValueAsString(values);
    }
    String id = idOf(values.get(targetArg));
    if (id == null) {
      throw refused(toolName, "needs a valid " + targetArg);
    }
    Long spaceId = scope.isSpaceKind() ? Long.valueOf(id) : resolver(toolName, scope.getResolver()).spaceOf(id);
    if (spaceId == null || spaceId != identity.spaceId()) {
      throw refused(toolName, "reaches beyond the space of this run");
    }
    return arguments;
  }

  private SpaceScopeResolver resolver(String toolName, String name) {
    return resolvers.orderedStream()
                    .filter(resolver -> Objects.equals(name, resolver.getName()))
                    .findFirst()
                    .orElseThrow(() -> refused(toolName, "names the unknown resolver " + name));
  }

  private static ObjectNode parse(String toolName, String arguments) {
    try {
      if (MAPPER.readTree(arguments) instanceof ObjectNode values) {
        return values;
      }
    } catch (JacksonException e) {
      // refused below
    }
    throw refused(toolName, "has arguments that are not a JSON object");
  }

  /**
   * @return a strictly positive id given as a number or as digits, else null
   */
  private static String idOf(JsonNode value) {
    String id = value != null && (value.isIntegralNumber() || value.isString()) ? value.asString() : null;
    return id != null && id.matches("[1-9]\\d{0,17}") ? id : null;
  }

  private static SpaceScopeRefusedException refused(String toolName, String reason) {
    return new SpaceScopeRefusedException("The tool " + toolName + " " + reason);
  }
}
