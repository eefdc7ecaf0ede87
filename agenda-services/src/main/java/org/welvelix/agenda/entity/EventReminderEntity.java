/*
 * Maps one reminder of one receiver for an event: an offset before the event, given as an amount
 * plus a period type, and the date the reminder fires. The reminder DAO reads and deletes these
 * rows per event.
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
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.welvelix.agenda.constant.ReminderPeriodType;

@Entity(name = "AgendaEventReminder")
@Table(name = "EXO_AGENDA_REMINDER")
@Data
@NoArgsConstructor
@EqualsAndHashCode(exclude = "event")
@ToString(exclude = "event")
public class EventReminderEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "EVENT_REMINDER_ID")
  private Long               id;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "EVENT_ID", nullable = false)
  private EventEntity        event;

  /**
   * The receiver is required, so every reminder belongs to one identity.
   */
  @Column(name = "RECEIVER_ID", nullable = false)
  private long               receiverId;

  /**
   * The amount only has meaning together with the period type below, and it is stored separately
   * from it.
   */
  @Column(name = "BEFORE_PERIOD")
  private int                before;

  /**
   * The period type is stored by position, so reordering the ReminderPeriodType constants would
   * change the meaning of existing offsets.
   */
  @Enumerated(EnumType.ORDINAL)
  @Column(name = "BEFORE_PERIOD_TYPE")
  private ReminderPeriodType beforePeriodType;

  /**
   * The firing time is stored as its own column alongside the offset it is set next to.
   */
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "TRIGGER_DATE")
  private Date               triggerDate;
}
