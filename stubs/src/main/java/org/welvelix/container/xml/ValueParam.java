// Stand-in for the platform's value parameter of a component's configuration: a named string.
package org.welvelix.container.xml;

import lombok.Data;

@Data
public class ValueParam {

  private String name;

  private String value;
}
