/*
 * Maps the conference details of an event and declares a named query that finds, per root event, a
 * conference of a given type whose URL ends with a given segment.
 */
package org.welvelix.agenda.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The query takes four LIKE patterns from the caller, using '!' as the escape character. A
 * wildcard or a '!' inside a segment must therefore be prefixed with '!' to match literally. Rows
 * are grouped by the root event: the parent id when there is one, otherwise the event's own id.
 * For example, a matching occurrence 12 whose parent is 5 and a matching event 5 yield one row
 * with id 5 and the smaller of their two URLs.
 */
@Entity(name = "AgendaEventConference")
@Table(name = "EXO_AGENDA_CONFERENCE")
@NamedQuery(name = "AgendaEventConference.findConferencesHoldingSegment", query = "SELECT MIN(c.url),"
    + " COALESCE(c.event.parent.id, c.event.id) FROM AgendaEventConference c"
    + " WHERE c.type = :type AND (c.url LIKE :atEnd ESCAPE '!' OR c.url LIKE :beforeQuery ESCAPE '!'"
    + " OR c.url LIKE :beforeFragment ESCAPE '!' OR c.url LIKE :beforePath ESCAPE '!')"
    + " GROUP BY COALESCE(c.event.parent.id, c.event.id)"
    + " ORDER BY COALESCE(c.event.parent.id, c.event.id) ASC")
@Data
@NoArgsConstructor
@EqualsAndHashCode(exclude = "event")
@ToString(exclude = "event")
public class EventConferenceEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "EVENT_CONFERENCE_ID")
  private Long        id;

  /**
   * The event is required and lazily loaded, and it is left out of equals, hashCode and toString.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "EVENT_ID", nullable = false)
  private EventEntity event;

  /**
   * The type is a free string, and the named query filters on it by exact match.
   */
  @Column(name = "TYPE")
  private String      type;

  @Column(name = "URL")
  private String      url;

  @Column(name = "PHONE")
  private String      phone;

  @Column(name = "ACCESS_CODE")
  private String      accessCode;

  @Column(name = "DESCRIPTION")
  private String      description;
}
