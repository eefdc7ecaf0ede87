// Stand-in for the MCP server's tool utilities: reads an add-on's tool definitions file and digests a definition.
package io.meeds.mcp.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import io.meeds.mcp.server.model.SimpleToolDefinition;
import io.meeds.mcp.server.model.SpaceScopeDeclaration;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.PropertyNamingStrategies;
import tools.jackson.databind.json.JsonMapper;

public class McpToolUtils {

  private static final ObjectMapper MAPPER = JsonMapper.builder()
                                                       .propertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
                                                       .build();

  private McpToolUtils() {
  }

  /**
   * Reads a file {"tools":[{name, description, input_schema, annotations, require_approval, space_scope}]}.
   */
  public static List<SimpleToolDefinition> parseToolDefinitions(URL url) {
    try (InputStream input = url.openStream()) {
      return MAPPER.readTree(input).path("tools").values().stream().map(McpToolUtils::toDefinition).toList();
    } catch (IOException e) {
      throw new UncheckedIOException("Can't read the tool definitions " + url, e);
    }
  }

  /**
   * @return the SHA-256 of a definition's description and input schema text, in hexadecimal
   */
  public static String definitionDigest(String description, String inputSchema) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(description.getBytes(StandardCharsets.UTF_8));
      digest.update((byte) 0);
      return HexFormat.of().formatHex(digest.digest(inputSchema.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static SimpleToolDefinition toDefinition(JsonNode tool) {
    JsonNode scope = tool.get("space_scope");
    return new SimpleToolDefinition(tool.path("name").asString(),
                                    tool.path("description").asString(),
                                    MAPPER.writeValueAsString(tool.path("input_schema")),
                                    MAPPER.treeToValue(tool.path("annotations"), Map.class),
                                    tool.path("require_approval").asBoolean(),
                                    scope == null ? null : MAPPER.treeToValue(scope, SpaceScopeDeclaration.class));
  }
}
