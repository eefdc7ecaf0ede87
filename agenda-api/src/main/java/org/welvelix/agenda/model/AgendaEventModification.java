/*
 * Holds the notice of one change of an event: the event, its calendar, the user who made the
 * change, and the kinds of change it carries. The kinds live in a set, so adding one twice keeps
 * it once.
 */
package org.welvelix.agenda.model;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.welvelix.agenda.constant.AgendaEventModificationType;

/**
 * The notice of a change of an event, with the kinds of change it carries.
 */
@Data
@NoArgsConstructor
public class AgendaEventModification {

  private long                             eventId;

  private long                             calendarId;

  private long                             modifierId;

  private Set<AgendaEventModificationType> modificationTypes = new HashSet<>();

  public AgendaEventModification(long eventId, long calendarId, long modifierId) {
    this(eventId, calendarId, modifierId, Set.of());
  }

  public AgendaEventModification(long eventId,
                                 long calendarId,
                                 long modifierId,
                                 Set<AgendaEventModificationType> modificationTypes) {
    this.eventId = eventId;
    this.calendarId = calendarId;
    this.modifierId = modifierId;
    // Copied so that a notice built from an immutable set, such as the empty Set.of() of the
    // shorter constructor, still accepts addModificationType.
    this.modificationTypes = new HashSet<>(modificationTypes);
  }

  public void addModificationType(AgendaEventModificationType type) {
    modificationTypes.add(type);
  }

  public boolean hasModification(AgendaEventModificationType type) {
    return modificationTypes.contains(type);
  }
}
