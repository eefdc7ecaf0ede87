// Stand-in for the MCP server's acting identity: who runs the tools, from which origin, limited to which space.
package io.meeds.mcp.server.model;

import io.meeds.mcp.server.constant.Origin;

public record ActingIdentity(String username, String agentType, Origin origin, long spaceId) {

  public static ActingIdentity person(String username, Origin origin, long spaceId) {
    return new ActingIdentity(username, null, origin, spaceId);
  }

  public static ActingIdentity agent(String username, String agentType, Origin origin, long spaceId) {
    return new ActingIdentity(username, agentType, origin, spaceId);
  }
}
