// Stand-in for the platform's typed key of a value carried by a notification context; keys are equal when their names are.
package org.welvelix.commons.api.notification.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(of = "key")
public class ArgumentLiteral<T> {

  private final Class<?> type;

  private final String   key;

  /**
   * @param type the class of the values, raw for a generic type such as {@code List.class}
   */
  public ArgumentLiteral(Class<?> type, String key) {
    this.type = type;
    this.key = key;
  }
}
