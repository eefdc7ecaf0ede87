// Stand-in for the MCP server's tool definition, as read from an add-on's ai-tool-definitions.json.
package io.meeds.mcp.server.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@AllArgsConstructor
public class SimpleToolDefinition {

  private final String                name;

  private final String                description;

  /** The JSON schema of the tool's arguments, as JSON text. */
  @Accessors(fluent = true)
  private final String                inputSchema;

  private final Map<String, Object>   annotations;

  private final boolean               requireApproval;

  /** Null when the tool may not run in a run limited to a space. */
  private final SpaceScopeDeclaration spaceScope;

}
