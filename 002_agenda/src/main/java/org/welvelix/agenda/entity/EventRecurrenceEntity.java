package org.welvelix.agenda.entity;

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

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.welvelix.agenda.constant.EventRecurrenceType;

/**
 * The rule of a series, with the first start and the last end of its dates.
 */
@Entity(name = "AgendaEventRecurrence")
@Table(name = "EXO_AGENDA_RECURRENCE")
@Getter
@Setter
public class EventRecurrenceEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "EVENT_RECURRENCE_ID")
  private Long                id;

  @OneToOne(fetch = FetchType.LAZY, optional = false)
  @JoinColumn(name = "EVENT_ID", nullable = false)
  private EventEntity         event;

  @Column(name = "START_DATE", nullable = false)
  private Date                startDate;

  @Column(name = "END_DATE")
  private Date                endDate;

  @Enumerated(EnumType.ORDINAL)
  @Column(name = "TYPE")
  private EventRecurrenceType type;

  @Column(name = "RRULE", nullable = false)
  private String              rrule;
}
