// Stand-in for the MCP server's space scope declaration of a tool: how a run limited to a space checks its arguments.
package io.meeds.mcp.server.model;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SpaceScopeDeclaration {

  /** "space" when an argument names the space, "object" when a resolver maps an object to it. */
  private String       kind;

  private String       spaceArg;

  private String       objectArg;

  private String       resolver;

  /** Whether a missing space argument is filled with the space of the run. */
  private boolean      useScopeWhenAbsent;

  private List<String> allowedArgs;

  /** Arguments accepted only with the value false. */
  private List<String> falseOnlyArgs;

  /** The role in the space that a write asks of the person it acts for. */
  private String       spaceRole;

  public boolean isSpaceKind() {
    return "space".equals(kind);
  }

  public boolean isObjectKind() {
    return "object".equals(kind);
  }

  /**
   * A write names its space role and never gets the space filled in; a read names no role.
   */
  public boolean isWellFormedFor(boolean write) {
    boolean target = isSpaceKind() ? StringUtils.isNotBlank(spaceArg)
                                   : isObjectKind() && StringUtils.isNoneBlank(objectArg, resolver);
    return target && (write ? StringUtils.isNotBlank(spaceRole) && !useScopeWhenAbsent : spaceRole == null);
  }
}
