/*
 * Gathers what the SIP stack needs into one SipSettings object: the current SIP server, the stored
 * username and password hash, the transport, the preferred RTP port of the current Wi-Fi access
 * point and, when the preference is on, a TURN server. Every value is read again on each call, and
 * nothing is cached here.
 */
package com.bw.sip;

import android.content.Context;
import android.text.TextUtils;

import be.mt.cherry.Global;
import be.mt.cherry.servers.AccessPointConfigurationManager;
import be.mt.cherry.servers.ServerManagerImpl;
import be.mt.cherry.util.CherryUtils;
import be.mt.cherry.util.NetworkUtil;
import be.mt.cherry.util.SipUtils;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.SipServer;
import be.mt.corelib.model.SonarServer;

import java.util.List;

/**
 * Builds the SIP stack settings from the stored account, the server lists and the current access
 * point.
 */
public class SipSettingsFactory {

	/**
	 * Only used as the fallback port passed to SipUtils.getPort, and the transport picks which
	 * one.
	 */
	private static final int SIP_PORT = 5060;
	private static final int SIPS_PORT = 5061;

	/**
	 * Returns null while the app is not configured: no SIP server or no account stored.
	 */
	public static SipSettings createSipSettings(Context context) {
		SipServer server = new ServerManagerImpl(context).getCurrentServer();
		String username = CherryUtils.getUsername(context);
		// Either gap is enough to return null, so callers must handle null before using any field.
		if (server == null || TextUtils.isEmpty(username)) {
			return null;
		}

		SipSettings settings = new SipSettings();
		// Any other protocol name, null included, gives plain transport, because calling
		// equalsIgnoreCase on the literal never throws.
		settings.useTls = "tls".equalsIgnoreCase(CherryUtils.getProtocolName(context));
		// media keys travel in the signalling, so SRTP only makes sense over TLS
		settings.useSrtp = settings.useTls;
		settings.server = SipUtils.getHost(server.url);
		// With TLS on the fallback is 5061, and otherwise it is 5060.
		settings.port = SipUtils.getPort(server.url, settings.useTls ? SIPS_PORT : SIP_PORT);
		settings.username = username;
		settings.passwordHash = CherryUtils.getUsernamePasswordHash(context);
		// Off Wi-Fi, rtpPort keeps whatever default SipSettings gives it.
		if (NetworkUtil.hasWifi(context)) {
			settings.rtpPort = new AccessPointConfigurationManager(context).getCurrentAccessPointConfiguration().preferredRtpPort;
		}
		if (Global.getPrefs(context).getBoolean("security.useturn", false)) {
			List<SonarServer> turnServers = new DatabaseAccess<SonarServer>(context, SonarServer.class).getAll();
			// Only the first stored TURN server is used, and an empty table leaves turnServer
			// unset even when the preference is on.
			if (turnServers != null && !turnServers.isEmpty()) {
				settings.turnServer = turnServers.get(0).url;
			}
		}
		return settings;
	}
}
