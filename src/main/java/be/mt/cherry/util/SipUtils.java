/*
 * Maps SIP status codes to user strings and splits a server URL into host and port. getHost and
 * getPort share stripToHostPort, so both see the same cleaned text.
 */
package be.mt.cherry.util;

import android.content.Context;

import be.mt.cherry.R;

/**
 * SIP helpers: the user text for a status code, and the parts of a server address such as
 * "sip.example.org", "sip:sip.example.org:5061" or "sips://sip.example.org:5061;transport=tls".
 */
public class SipUtils {

	/**
	 * Unknown codes give exactly R.string.sip_status_general_error, which callers compare with.
	 */
	public static String getUserMessageForSipCode(Context context, int code) {
		int resId;
		switch (code) {
		case 401: resId = R.string.sip_status_401; break;
		case 402: resId = R.string.sip_status_402; break;
		case 403: resId = R.string.sip_status_403; break;
		case 404: resId = R.string.sip_status_404; break;
		case 450: resId = R.string.sip_status_450; break;
		case 451: resId = R.string.sip_status_451; break;
		case 452: resId = R.string.sip_status_452; break;
		case 453: resId = R.string.sip_status_453; break;
		case 454: resId = R.string.sip_status_454; break;
		case 478: resId = R.string.sip_status_478; break;
		case 479: resId = R.string.sip_status_479; break;
		case 480: resId = R.string.sip_status_480; break;
		case 481: resId = R.string.sip_status_481; break;
		case 484: resId = R.string.sip_status_484; break;
		case 486: resId = R.string.sip_status_486; break;
		case 487: resId = R.string.sip_status_487; break;
		case 500: resId = R.string.sip_status_500; break;
		case 503: resId = R.string.sip_status_503; break;
		case 504: resId = R.string.sip_status_504; break;
		case 513: resId = R.string.sip_status_513; break;
		case 514: resId = R.string.sip_status_514; break;
		case 516: resId = R.string.sip_status_516; break;
		case 517: resId = R.string.sip_status_517; break;
		case 518: resId = R.string.sip_status_518; break;
		case 600: resId = R.string.sip_status_600; break;
		case 603: resId = R.string.sip_status_603; break;
		default: resId = R.string.sip_status_general_error; break;
		}
		// The string is looked up through the given context's resources on every call.
		return context.getString(resId);
	}

	public static String getHost(String serverUrl) {
		String hostPort = stripToHostPort(serverUrl);
		// The last colon separates the port, so "h:5061" gives host h; with no colon the whole
		// text is the host.
		int colon = hostPort.lastIndexOf(':');
		return colon < 0 ? hostPort : hostPort.substring(0, colon);
	}

	public static int getPort(String serverUrl, int defaultPort) {
		String hostPort = stripToHostPort(serverUrl);
		int colon = hostPort.lastIndexOf(':');
		// A port that is not a number throws NumberFormatException. Example: "sip:h" has no colon
		// after stripping and gets defaultPort.
		return colon < 0 ? defaultPort : Integer.parseInt(hostPort.substring(colon + 1));
	}

	private static String stripToHostPort(String serverUrl) {
		// Drops one leading scheme and an optional //, matched case-sensitively; a null URL throws
		// NullPointerException.
		String s = serverUrl.trim().replaceFirst("^(sips?|https?|tcp|udp|tls):(//)?", "");
		int end = s.length();
		for (char c : new char[] { ';', '/', '?' }) {
			int i = s.indexOf(c);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		return s.substring(0, end);
	}
}
