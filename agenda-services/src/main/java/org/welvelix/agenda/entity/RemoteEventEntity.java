/*
 * Maps the copy of an event held in a user's remote calendar, storing the remote side's id and the
 * provider that holds it, so that one event can have copies for several users and providers.
 */
package org.welvelix.agenda.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity(name = "AgendaRemoteEvent")
@Table(name = "EXO_AGENDA_REMOTE_EVENT")
@Data
@NoArgsConstructor
@EqualsAndHashCode(exclude = { "event", "remoteProvider" })
@ToString(exclude = { "event", "remoteProvider" })
public class RemoteEventEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "REMOTE_EVENT_ID")
  private Long                 id;

  // The event is required and lazily loaded, and it is left out of equals, hashCode and toString.
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "EVENT_ID", nullable = false)
  private EventEntity          event;

  // The pair of event and identity is what the remote event DAO filters and deletes by.
  @Column(name = "IDENTITY_ID", nullable = false)
  private long                 identityId;

  // The id the remote calendar gave the copy is kept as an opaque string.
  @Column(name = "REMOTE_ID")
  private String               remoteId;

  // The provider is required, lazily loaded, and likewise excluded from equals, hashCode and
  // toString.
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "REMOTE_PROVIDER_ID", nullable = false)
  private RemoteProviderEntity remoteProvider;
}
