/*
 * Maps one candidate date of a date poll, tied to its event. Votes point at these rows, and the
 * date option DAO reads them in insertion order.
 */
package org.welvelix.agenda.entity;

import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity(name = "AgendaEventDateOption")
@Table(name = "EXO_AGENDA_DATE_OPTION")
@Data
@NoArgsConstructor
@EqualsAndHashCode(exclude = "event")
@ToString(exclude = "event")
public class EventDateOptionEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "DATE_OPTION_ID")
  private Long        id;

  /**
   * Each option belongs to exactly one event, so the DAOs find options and votes through this
   * link's event id.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "EVENT_ID", nullable = false)
  private EventEntity event;

  /**
   * The start and end are full timestamps, even when allDay is set.
   */
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "START_DATE")
  private Date        startDate;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "END_DATE")
  private Date        endDate;

  @Column(name = "ALL_DAY")
  private boolean     allDay;

  /**
   * A primitive flag marking a chosen option. Nothing here limits how many options of an event can
   * carry it.
   */
  @Column(name = "SELECTED")
  private boolean     selected;
}
