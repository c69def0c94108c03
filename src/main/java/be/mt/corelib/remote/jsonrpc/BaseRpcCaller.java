/*
 * Abstract base for the JSON-RPC callers. Each subclass receives the shared client through the
 * constructor and issues every request on it.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.remote.exception.WrongCodeException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;

/**
 * Base of the JSON-RPC implementations of the remote APIs: holds the client the calls go through.
 */
public abstract class BaseRpcCaller {

	protected final JSONRPCClient mClient;

	public BaseRpcCaller(JSONRPCClient client) {
		mClient = client;
	}

	/**
	 * The code check ExceptionChecker lacks, shared by the verification calls.
	 */
	protected static void checkWrongCodeException(JSONRPCException e) throws WrongCodeException {
		// Only errors without a cause are matched. For example, a server message containing
		// "ERROR_WRONG_CODE" becomes WrongCodeException, with that fixed code as its message and
		// the original error as its cause.
		if ((e.getCause() == null) && e.getMessage().contains("ERROR_WRONG_CODE")) {
			throw new WrongCodeException("ERROR_WRONG_CODE", e);
		}
	}
}
