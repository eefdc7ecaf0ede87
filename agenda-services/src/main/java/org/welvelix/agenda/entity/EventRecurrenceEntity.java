/*
 * Maps the recurrence of an event: the span it covers, its kind, and its rule as text. This row
 * owns the one-to-one link that EventEntity.recurrence mirrors.
 */
package org.welvelix.agenda.entity;

import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.welvelix.agenda.constant.EventRecurrenceType;

@Entity(name = "AgendaEventRecurrence")
@Table(name = "EXO_AGENDA_RECURRENCE")
@Data
@NoArgsConstructor
@EqualsAndHashCode(exclude = "event")
@ToString(exclude = "event")
public class EventRecurrenceEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "EVENT_RECURRENCE_ID")
  private Long                id;

  /**
   * This is the owning side of the one-to-one, so setting this field is what writes EVENT_ID.
   */
  @OneToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "EVENT_ID", nullable = false)
  private EventEntity         event;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "START_DATE")
  private Date                startDate;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "END_DATE")
  private Date                endDate;

  /**
   * The kind is stored by position, so the order of the EventRecurrenceType constants must stay
   * fixed.
   */
  @Enumerated(EnumType.ORDINAL)
  @Column(name = "TYPE")
  private EventRecurrenceType type;

  /**
   * The rule is kept as an opaque string, and no parsing or validation happens at this layer.
   */
  @Column(name = "RRULE")
  private String              rrule;
}
