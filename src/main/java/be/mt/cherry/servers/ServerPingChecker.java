/*
 * Times TCP connects to SIP servers. testServer averages several connects to one address, and
 * testServers runs it on each untested server from ServerManagerImpl and writes the average back
 * as that server's priority.
 */
package be.mt.cherry.servers;

import android.content.Context;

import be.mt.cherry.util.SipUtils;
import be.mt.corelib.model.SipServer;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Measures how fast SIP servers accept a connection. Blocks: never call it on the UI thread.
 */
public class ServerPingChecker {

	/** A server answering slower than this on average (ms) counts as down. */
	public static final int MAX_GOOD_PING = 500;
	/** What testServer returns for a server that did not answer. */
	public static final int UNREACHABLE = Integer.MAX_VALUE;

	/**
	 * Used when the server URL carries no port.
	 */
	private static final int SIP_PORT = 5060;
	/**
	 * Per attempt, in ms; a dead server ends the test at its first failed attempt.
	 */
	private static final int CONNECT_TIMEOUT = 2000;
	private static final int PING_COUNT = 3;

	private final Context mContext;

	public ServerPingChecker(Context context) {
		mContext = context;
	}

	/**
	 * Pings the SIP servers that have no ping time yet (priority 0) and stores their average as
	 * priority, so the fastest server sorts first.
	 */
	public void testServers() {
		ServerManagerImpl manager = new ServerManagerImpl(mContext);
		for (SipServer server : manager.getSortedSipServers()) {
			if (server.priority == 0) {
				// A sub-millisecond average truncates to 0, which would mark the server untested
				// again; max keeps the stored value at 1 or more.
				server.priority = Math.max(1, testServer(server.url, PING_COUNT));
				manager.updateServer(server);
			}
		}
	}

	/**
	 * Average time in ms to open a TCP connection to the server, or UNREACHABLE if any attempt
	 * fails.
	 */
	public int testServer(String url, int pingCount) {
		// The host is resolved here, once per test; a port that is not a number throws
		// NumberFormatException, which is not caught.
		InetSocketAddress address = new InetSocketAddress(SipUtils.getHost(url), SipUtils.getPort(url, SIP_PORT));
		long total = 0;
		for (int i = 0; i < pingCount; i++) {
			long start = System.nanoTime();
			Socket socket = new Socket();
			try {
				socket.connect(address, CONNECT_TIMEOUT);
			} catch (IOException e) {
				DebugLog.w("ping to " + url + " failed: " + e.getMessage());
				return UNREACHABLE;
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					// nothing left to release
				}
			}
			total += (System.nanoTime() - start) / 1000000L;
		}
		// Example: 40, 55 and 61 ms give 156 / 3 = 52. pingCount must be positive, because 0
		// divides by zero.
		return (int) (total / pingCount);
	}
}
