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
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.welvelix.agenda.constant.EventAttendeeResponse;

/**
 * An answer of an identity to an event, for the dates from fromOccurrenceId (inclusive) until
 * untilOccurrenceId (exclusive). The response date orders a waiting list.
 */
@Entity(name = "AgendaEventAttendee")
@Table(name = "EXO_AGENDA_ATTENDEE")
@NamedQuery(name = "AgendaEventAttendee.getSeatRows", query = EventAttendeeEntity.SEAT_ROW
    + " WHERE a.event.id = :eventId AND a.response IN (:responses)")
@NamedQuery(name = "AgendaEventAttendee.getWaitingAttendees", query = EventAttendeeEntity.SEAT_ROW
    + " WHERE a.event.id = :eventId AND a.response = :response ORDER BY a.responseDate ASC, a.id ASC")
@Getter
@Setter
public class EventAttendeeEntity {

  /**
   * The row values the seat reads return, in this order.
   */
  static final String           SEAT_ROW = "SELECT a.id, a.identityId, a.fromOccurrenceId, a.untilOccurrenceId,"
      + " a.response, a.responseDate FROM AgendaEventAttendee a";

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "EVENT_ATTENDEE_ID")
  private Long                  id;

  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  @JoinColumn(name = "EVENT_ID", nullable = false)
  private EventEntity           event;

  @Column(name = "IDENTITY_ID", nullable = false)
  private long                  identityId;

  @Enumerated(EnumType.ORDINAL)
  @Column(name = "RESPONSE", nullable = false)
  private EventAttendeeResponse response;

  @Column(name = "FROM_OCCURRENCE_ID")
  private Date                  fromOccurrenceId;

  @Column(name = "UNTIL_OCCURRENCE_ID")
  private Date                  untilOccurrenceId;

  @Column(name = "RESPONSE_DATE")
  private Date                  responseDate;
}
