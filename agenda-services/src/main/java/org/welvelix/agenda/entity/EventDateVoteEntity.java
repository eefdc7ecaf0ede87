/*
 * Maps one vote a user cast for one date option. The event is reached only through the option,
 * which is why the vote queries join via dateOption.event.id.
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

@Entity(name = "AgendaEventDateVote")
@Table(name = "EXO_AGENDA_DATE_VOTE")
@Data
@NoArgsConstructor
@EqualsAndHashCode(exclude = "dateOption")
@ToString(exclude = "dateOption")
public class EventDateVoteEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "DATE_VOTE_ID")
  private Long                  id;

  /**
   * The option is required and lazily loaded, and it is left out of equals, hashCode and toString.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "DATE_OPTION_ID", nullable = false)
  private EventDateOptionEntity dateOption;

  /**
   * The voter is a bare identity id. Deleting a user's votes for an event removes one row per
   * option that user voted for.
   */
  @Column(name = "IDENTITY_ID", nullable = false)
  private long                  identityId;
}
