// Stand-in for the platform's logger factory: hands each class a java.util.logging logger.
package org.welvelix.services.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ExoLogger implements Log {

  private final Logger logger;

  private ExoLogger(Logger logger) {
    this.logger = logger;
  }

  public static Log getLogger(Class<?> type) {
    return new ExoLogger(Logger.getLogger(type.getName()));
  }

  public static Log getExoLogger(Class<?> type) {
    return getLogger(type);
  }

  @Override
  public void debug(String message, Object... arguments) {
    log(Level.FINE, message, arguments);
  }

  @Override
  public void info(String message, Object... arguments) {
    log(Level.INFO, message, arguments);
  }

  @Override
  public void warn(String message, Object... arguments) {
    log(Level.WARNING, message, arguments);
  }

  @Override
  public void error(String message, Object... arguments) {
    log(Level.SEVERE, message, arguments);
  }

  @Override
  public boolean isDebugEnabled() {
    return logger.isLoggable(Level.FINE);
  }

  private void log(Level level, String message, Object... arguments) {
    if (!logger.isLoggable(level)) {
      return;
    }
    Throwable thrown = arguments.length > 0 && arguments[arguments.length - 1] instanceof Throwable t ? t : null;
    String text = message;
    for (Object argument : arguments) {
      if (argument != thrown) {
        text = text.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(argument)));
      }
    }
    logger.log(level, text, thrown);
  }
}
