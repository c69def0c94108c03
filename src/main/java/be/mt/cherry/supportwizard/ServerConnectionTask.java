/*
 * Pings SIP servers in sorted order and stops at the first good one, so its run time grows with
 * each slow or dead server before it.
 */
package be.mt.cherry.supportwizard;

import android.content.Context;

import be.mt.cherry.servers.ServerManagerImpl;
import be.mt.cherry.servers.ServerPingChecker;
import be.mt.corelib.model.SipServer;

/**
 * Does at least one SIP server answer in time?
 */
public class ServerConnectionTask extends WizardTask {

	private static final int PING_COUNT = 3;

	@Override
	public Result run(Context context) {
		ServerPingChecker checker = new ServerPingChecker(context);
		for (SipServer server : new ServerManagerImpl(context).getSortedSipServers()) {
			// Strictly under 500 ms; UNREACHABLE never passes, and an empty server list gives BAD.
			if (checker.testServer(server.url, PING_COUNT) < ServerPingChecker.MAX_GOOD_PING) {
				return Result.GOOD;
			}
		}
		return Result.BAD;
	}
}
