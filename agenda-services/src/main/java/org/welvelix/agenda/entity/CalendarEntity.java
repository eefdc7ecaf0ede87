/*
 * Maps one row of the calendar table to a mutable bean, for which Lombok generates accessors,
 * equals, hashCode and toString over every field.
 */
package org.welvelix.agenda.entity;

import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import lombok.Data;
import lombok.NoArgsConstructor;

@Entity(name = "AgendaCalendar")
@Table(name = "EXO_AGENDA_CALENDAR")
@Data
@NoArgsConstructor
public class CalendarEntity {

  /**
   * The database assigns the id on insert, so it stays null until the entity is persisted and
   * flushed.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "CALENDAR_ID")
  private Long    id;

  /**
   * A primitive that is required by the mapping, so a calendar built without an owner is stored
   * with 0 rather than being rejected.
   */
  @Column(name = "OWNER_ID", nullable = false)
  private long    ownerId;

  /**
   * Primitive flags such as this one default to false when never set.
   */
  @Column(name = "IS_SYSTEM")
  private boolean system;

  @Column(name = "TITLE")
  private String  title;

  @Column(name = "DESCRIPTION")
  private String  description;

  @Column(name = "COLOR")
  private String  color;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "CREATED_DATE", nullable = false)
  private Date    createdDate;

  /**
   * Calendars with this flag set are skipped by the colour-following code and have their
   * subscription removed when they are deleted.
   */
  @Column(name = "IS_SUBSCRIPTION")
  private boolean subscription;
}
