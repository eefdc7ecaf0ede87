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
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.welvelix.agenda.constant.EventAvailability;
import org.welvelix.agenda.constant.EventStatus;

/**
 * An event row. A stored date of a series has the series as parent and the date the rule gives it
 * as occurrenceId. A capacity of 0 means no limit.
 */
@Entity(name = "AgendaEvent")
@Table(name = "EXO_AGENDA_EVENT")
@NamedQuery(name = "AgendaEvent.lockEvent", query = "SELECT ev.id FROM AgendaEvent ev WHERE ev.id = :eventId")
@NamedQuery(name = "AgendaEvent.getExceptionalOccurences", query = "SELECT ev FROM AgendaEvent ev"
    + " LEFT JOIN FETCH ev.recurrence"
    + " WHERE ev.parent.id = :parentId AND ev.occurrenceId IS NOT NULL"
    + " ORDER BY ev.startDate ASC")
@Getter
@Setter
public class EventEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "EVENT_ID")
  private Long                  id;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "PARENT_EVENT_ID")
  private EventEntity           parent;

  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  @JoinColumn(name = "CALENDAR_ID", nullable = false)
  private CalendarEntity        calendar;

  @Column(name = "CREATOR_ID", nullable = false)
  private long                  creatorId;

  @Column(name = "MODIFIER_ID", nullable = false)
  private long                  modifierId;

  @Column(name = "SUMMARY")
  private String                summary;

  @Column(name = "DESCRIPTION")
  private String                description;

  @Column(name = "TIMEZONE_ID")
  private String                timeZoneId;

  @Column(name = "START_DATE", nullable = false)
  private Date                  startDate;

  @Column(name = "END_DATE", nullable = false)
  private Date                  endDate;

  @Column(name = "ALL_DAY", nullable = false)
  private boolean               allDay;

  @Enumerated(EnumType.ORDINAL)
  @Column(name = "AVAILABILITY", nullable = false)
  private EventAvailability     availability;

  @Enumerated(EnumType.ORDINAL)
  @Column(name = "STATUS", nullable = false)
  private EventStatus           status;

  @Column(name = "OCCURRENCE_ID")
  private Date                  occurrenceId;

  @Column(name = "CREATED_DATE", nullable = false)
  private Date                  createdDate;

  @Column(name = "UPDATED_DATE")
  private Date                  updatedDate;

  @Column(name = "ALLOW_ATTENDEE_TO_UPDATE", nullable = false)
  private boolean               allowAttendeeToUpdate;

  @Column(name = "ALLOW_ATTENDEE_TO_INVITE", nullable = false)
  private boolean               allowAttendeeToInvite;

  @Column(name = "IS_OPEN")
  private Boolean               open;

  @Column(name = "CAPACITY", nullable = false)
  private int                   capacity;

  @Column(name = "CAPACITY_REACHED_DATE")
  private Date                  capacityReachedDate;

  @OneToOne(mappedBy = "event", fetch = FetchType.LAZY)
  private EventRecurrenceEntity recurrence;
}
