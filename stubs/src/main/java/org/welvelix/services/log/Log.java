// Stand-in for the platform's logger interface.
package org.welvelix.services.log;

public interface Log {

  void debug(String message, Object... arguments);

  void info(String message, Object... arguments);

  void warn(String message, Object... arguments);

  void error(String message, Object... arguments);

  boolean isDebugEnabled();
}
