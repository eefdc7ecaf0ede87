/*
 * Maps one remote calendar provider row: its name, a key column, and an enabled flag.
 */
package org.welvelix.agenda.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

@Entity(name = "AgendaRemoteProvider")
@Table(name = "EXO_AGENDA_REMOTE_PROVIDER")
@Data
@NoArgsConstructor
public class RemoteProviderEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "REMOTE_PROVIDER_ID")
  private Long    id;

  /**
   * Names are not declared unique here, and the provider DAO's lookup by name returns the first
   * match or null.
   */
  @Column(name = "NAME", nullable = false)
  private String  name;

  @Column(name = "API_KEY")
  private String  apiKey;

  /**
   * The enabled flag defaults to false when it is never set.
   */
  @Column(name = "ENABLED")
  private boolean enabled;
}
