/*
 * Asks the server whether a call to a remote number may go ahead and maps the reply onto the
 * Decision enum. Server errors are tried against typed checks in a fixed order, with refusals
 * decoded into CallNotPossibleException. Anything left over becomes an IOException.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.remote.api.CallAuthorizationApi;
import be.mt.corelib.remote.exception.CallNotPossibleException;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;

public class CallAuthorizationRPC extends BaseRpcCaller implements CallAuthorizationApi {

	public CallAuthorizationRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public Decision getAuthorizationResponseDecision(String username, String passHash, String remoteNumber)
			throws CredentialsException, CallNotPossibleException, IOException {
		try {
			String result = mClient.callString("whl.getAuthorizationResponseDecision", username, passHash, remoteNumber);
			// The reply must equal a Decision constant name exactly; any other text makes valueOf
			// throw IllegalArgumentException, which is caught below.
			return Decision.valueOf(result);
		} catch (IllegalArgumentException e) {
			RemoteHelper.handleInvalidResponse("whl.getAuthorizationResponseDecision");
			throw new RuntimeException(e);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			checkCallNotPossibleException(e);
			RemoteHelper.handleUnexpectedException("whl.getAuthorizationResponseDecision", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * A refusal carries the code "ERROR_" + the reason name.
	 */
	private static void checkCallNotPossibleException(JSONRPCException e) throws CallNotPossibleException {
		// Errors that carry a cause are skipped here and left to the unexpected-error fallback in
		// the caller.
		if (e.getCause() != null) {
			return;
		}
		// Constants are tried in declaration order and the first contained name wins; for example,
		// a message holding "ERROR_NO_MORE_MINUTES" yields NO_MORE_MINUTES.
		for (CallNotPossibleException.Reason reason : CallNotPossibleException.Reason.values()) {
			if (e.getMessage().contains("ERROR_" + reason.name())) {
				throw new CallNotPossibleException(e.getMessage(), reason, e);
			}
		}
	}
}
