// Stand-in for the MCP server's space scope resolver plug-in: maps the object a tool names to the space it lies in.
package io.meeds.mcp.server.plugin;

/**
 * Resolves the id of an object that a tool argument names (an event, a date option...) to the space
 * the object lies in, so that a run limited to a space reaches only that space's objects.
 */
public interface SpaceScopeResolver {

  /**
   * @return the name by which a tool's space scope declaration designates this resolver
   */
  String getName();

  /**
   * @param objectId the id given as the tool's object argument
   * @return the id of the space holding the object, or null when the object lies in no space or
   *         can't be found
   */
  Long spaceOf(String objectId);

}
