/*
 * Fetches rating reasons over JSON-RPC and parses the JSON reply into RatingReasonStructure,
 * rejecting replies that lack a reasons list.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.model.RatingReasonStructure;
import be.mt.corelib.remote.api.CallRatingApi;
import be.mt.corelib.util.JacksonUtils;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;

public class CallRatingRPC extends BaseRpcCaller implements CallRatingApi {

	public CallRatingRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public RatingReasonStructure getRatingReasons(String flavour, String locale, long timestamp) throws IOException {
		try {
			String response = mClient.callString("whl.getRatingReasons", flavour, locale, timestamp);
			RatingReasonStructure result = JacksonUtils.toObject(response, RatingReasonStructure.class);
			// A missing object and a missing reasons list both count as invalid, and
			// handleInvalidResponse always throws, so null is never returned.
			if (result == null || result.getRatingReasons() == null) {
				RemoteHelper.handleInvalidResponse("whl.getRatingReasons");
			}
			return result;
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			RemoteHelper.handleUnexpectedException("whl.getRatingReasons", e);
			// Unreachable because the fallback always throws; the statement is there so the
			// compiler sees no missing return.
			throw new RuntimeException(e);
		}
	}
}
