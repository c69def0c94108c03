package com.bw.sip;

/**
 * Settings handed to the native stack by SipCore.init0.
 */
public class SipSettings {
	public int port;
	public boolean useTls;
	public boolean useSrtp;
}
