/*
 * Maps one event row, covering an event, a recurring series or a single occurrence of a series.
 * The other agenda entities hang off this row through their event link. Because of @DynamicUpdate,
 * Hibernate writes only the columns that changed, so concurrent edits of different fields do not
 * overwrite each other's columns.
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
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import org.hibernate.annotations.DynamicUpdate;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.welvelix.agenda.constant.EventAvailability;
import org.welvelix.agenda.constant.EventStatus;

@Entity(name = "AgendaEvent")
@Table(name = "EXO_AGENDA_EVENT")
@DynamicUpdate
@Data
@NoArgsConstructor
@EqualsAndHashCode(exclude = { "calendar", "parent", "recurrence" })
@ToString(exclude = { "calendar", "parent", "recurrence" })
public class EventEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "EVENT_ID")
  private Long                  id;

  // The parent is null for a top-level event. The conference query uses the parent's id when
  // present, otherwise the event's own id, so an event with a parent is grouped under that parent.
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "PARENT_EVENT_ID")
  private EventEntity           parent;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "CALENDAR_ID", nullable = false)
  private CalendarEntity        calendar;

  // This is the inverse side: the recurrence row's EVENT_ID column holds the link, so setting only
  // this field stores nothing.
  @OneToOne(mappedBy = "event")
  private EventRecurrenceEntity recurrence;

  @Column(name = "CREATOR_ID", nullable = false)
  private long                  creatorId;

  // A primitive without a nullable flag, so an event that was never modified stores 0.
  @Column(name = "MODIFIER_ID")
  private long                  modifierId;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "CREATED_DATE", nullable = false)
  private Date                  createdDate;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "UPDATED_DATE")
  private Date                  updatedDate;

  @Column(name = "SUMMARY")
  private String                summary;

  @Column(name = "DESCRIPTION")
  private String                description;

  @Column(name = "LOCATION")
  private String                location;

  @Column(name = "COLOR")
  private String                color;

  @Column(name = "TIMEZONE_ID")
  private String                timeZoneId;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "START_DATE")
  private Date                  startDate;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "END_DATE")
  private Date                  endDate;

  @Column(name = "ALL_DAY")
  private boolean               allDay;

  // Both enums are stored by position, so the order of the EventAvailability and EventStatus
  // constants must not change once rows exist.
  @Enumerated(EnumType.ORDINAL)
  @Column(name = "AVAILABILITY")
  private EventAvailability     availability;

  @Enumerated(EnumType.ORDINAL)
  @Column(name = "STATUS")
  private EventStatus           status;

  // The occurrence id is a timestamp, and the attendee entity's occurrence bounds use the same
  // form.
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "OCCURRENCE_ID")
  private Date                  occurrenceId;

  @Column(name = "DATES_MODIFIED")
  private boolean               datesModified;

  @Column(name = "ALLOW_ATTENDEE_TO_UPDATE")
  private boolean               allowAttendeeToUpdate;

  @Column(name = "ALLOW_ATTENDEE_TO_INVITE")
  private boolean               allowAttendeeToInvite;

  @Column(name = "IS_OPEN")
  private boolean               open;

  // A primitive int, so an unset capacity is stored as 0.
  @Column(name = "CAPACITY")
  private int                   capacity;

  // This date is kept separately from the capacity itself.
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "CAPACITY_REACHED_DATE")
  private Date                  capacityReachedDate;
}
