package org.welvelix.agenda.model;

import java.util.List;

/**
 * Immutable shares payload for one external channel.
 *
 * @param shares         list of shares for the channel
 * @param meetingCopies  whether the channel is used as meeting copies
 *                       destination
 */
public record ChannelShares(List<ExternalShare> shares, boolean meetingCopies) {
}
