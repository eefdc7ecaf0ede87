// Stand-in for the platform's directory query: the criteria UserHandler.findUsersByQuery matches users against.
package org.welvelix.services.organization;

import lombok.Data;

@Data
public class Query {

  private String userName;

  private String email;
}
