// Stand-in for the platform's profile property setting: how the platform shows one profile property.
package org.welvelix.social.core.profileproperty.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProfilePropertySetting {

  private long    id;

  private String  propertyName;

  private String  propertyType;

  private boolean editable;

  /** Whether each user may hide the property; the name is the platform's own spelling. */
  private boolean hiddenbale;

  private boolean active;

  private boolean visible;
}
