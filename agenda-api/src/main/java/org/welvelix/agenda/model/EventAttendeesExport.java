package org.welvelix.agenda.model;

/**
 * The attendee list of an event exported as a CSV file.
 *
 * @param fileName the name the file is saved under
 * @param content the text of the file, byte order mark included
 */
public record EventAttendeesExport(String fileName, String content) {
}
