/*
 * Shows roster entries of type from: the other user receives this user's presence, while this user
 * does not receive theirs.
 */
package be.mt.cherry.fragments;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * Users who asked to follow this user's presence (approved automatically) and whom this user does
 * not follow.
 */
public class IncomingRequestsFragment extends RosterRequestsFragment {

	@Override
	protected boolean isShown(RosterEntry entry) {
		return entry.getType() == RosterPacket.ItemType.from;
	}
}
