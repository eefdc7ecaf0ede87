// Stand-in for the MCP server's origin of an agent run; a run started by a mention may only read.
package io.meeds.mcp.server.constant;

public enum Origin {

  PROPOSAL(false), MENTION(true);

  private final boolean readOnly;

  Origin(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public boolean isReadOnly() {
    return readOnly;
  }
}
