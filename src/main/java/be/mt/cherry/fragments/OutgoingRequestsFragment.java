/*
 * Shows roster entries whose subscription request to the other user is still awaiting an answer,
 * whatever their current type.
 */
package be.mt.cherry.fragments;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * Users this user asked to follow who have not answered yet.
 */
public class OutgoingRequestsFragment extends RosterRequestsFragment {

	@Override
	protected boolean isShown(RosterEntry entry) {
		return entry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING;
	}
}
