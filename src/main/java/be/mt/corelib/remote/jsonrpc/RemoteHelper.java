/*
 * Static helpers that log a remote failure and then always throw IOException, so callers use them
 * as the last step of error handling.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.util.DebugLog;

import java.io.IOException;

/**
 * Reports failures of remote calls that have no typed exception: each one is logged and thrown
 * as an IOException.
 */
public class RemoteHelper {

	/**
	 * The IOException keeps the original exception as its cause; the overload below differs only
	 * in leaving out the method name.
	 */
	public static void handleUnexpectedException(String method, Exception e) throws IOException {
		DebugLog.e("Unexpected error in " + method, e);
		throw new IOException("Unexpected error in " + method, e);
	}

	public static void handleUnexpectedException(Exception e) throws IOException {
		DebugLog.e("Unexpected error", e);
		throw new IOException("Unexpected error", e);
	}

	public static void handleInvalidResponse(String method) throws IOException {
		DebugLog.e("Invalid response from " + method);
		throw new IOException("Invalid response from " + method);
	}
}
