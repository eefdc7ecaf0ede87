package org.welvelix.agenda.rest.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The REST payload of a refused capacity: the error code and the ISO day of the date that breaks
 * the limit.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CapacityErrorEntity {

  private String message;

  private String date;
}
