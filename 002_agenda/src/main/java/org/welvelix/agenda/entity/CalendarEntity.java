package org.welvelix.agenda.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Entity(name = "AgendaCalendar")
@Table(name = "EXO_AGENDA_CALENDAR")
@Getter
@Setter
public class CalendarEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "CALENDAR_ID")
  private Long   id;

  @Column(name = "OWNER_ID", nullable = false)
  private long   ownerId;

  @Column(name = "COLOR")
  private String color;

  @Column(name = "CREATED_DATE", nullable = false)
  private Date   createdDate;
}
