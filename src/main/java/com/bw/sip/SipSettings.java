/*
 * Plain mutable holder with public fields and no validation; unset fields keep Java defaults, so
 * port and rtpPort start at 0, the flags false and the strings null.
 */
package com.bw.sip;

/**
 * Settings handed to the native stack by SipCore.init0.
 */
public class SipSettings {
	public int port;
	public boolean useTls;
	public boolean useSrtp;
	/** SIP server host name or address. */
	public String server;
	public String username;
	/** md5(username:realm:password), the digest credential. */
	public String passwordHash;
	/** Preferred local RTP port for the current access point, 0 for any. */
	public int rtpPort;
	/** TURN (sonar) server address, null when TURN is off. */
	public String turnServer;
}
