/*
 * Maps one attendee row, linking a user identity to an event together with the answer the user
 * gave and the span of occurrences that answer covers.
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

import org.welvelix.agenda.constant.EventAttendeeResponse;

/**
 * The lazy event is left out of equals, hashCode and toString, so comparing or logging an attendee
 * never loads the event proxy, and two attendees compare by their own columns only.
 */
@Entity(name = "AgendaEventAttendee")
@Table(name = "EXO_AGENDA_ATTENDEE")
@Data
@NoArgsConstructor
@EqualsAndHashCode(exclude = "event")
@ToString(exclude = "event")
public class EventAttendeeEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "EVENT_ATTENDEE_ID")
  private Long                  id;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "EVENT_ID", nullable = false)
  private EventEntity           event;

  /**
   * The identity is stored as a bare id with no association, so no join to a user table is made.
   */
  @Column(name = "IDENTITY_ID", nullable = false)
  private long                  identityId;

  /**
   * The answer is stored as the enum's position, so reordering or inserting EventAttendeeResponse
   * constants changes the meaning of existing rows.
   */
  @Enumerated(EnumType.ORDINAL)
  @Column(name = "RESPONSE")
  private EventAttendeeResponse response;

  /**
   * These bounds are stored as timestamps, in the same form as the occurrence id on the event.
   */
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "FROM_OCCURRENCE_ID")
  private Date                  fromOccurrenceId;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "UNTIL_OCCURRENCE_ID")
  private Date                  untilOccurrenceId;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "RESPONSE_DATE")
  private Date                  responseDate;
}
