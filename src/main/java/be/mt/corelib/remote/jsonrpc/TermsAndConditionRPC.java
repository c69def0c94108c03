/*
 * Fetches the current terms over JSON-RPC and records their acceptance. A parsed reply with no
 * terms text becomes TermsAndConditionUpToDateException, so a returned object always has terms.
 * Other failures end as IOException.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.model.TermsAndCondition;
import be.mt.corelib.remote.api.TermsAndConditionApi;
import be.mt.corelib.remote.exception.TermsAndConditionUpToDateException;
import be.mt.corelib.util.JacksonUtils;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;

public class TermsAndConditionRPC extends BaseRpcCaller implements TermsAndConditionApi {

	public TermsAndConditionRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public TermsAndCondition getCurrentTerms(String flavour, String locale, String lastAcceptedTimestamp)
			throws TermsAndConditionUpToDateException, IOException {
		try {
			// The last acceptance timestamp is sent exactly as the string the caller gave, without
			// parsing.
			String response = mClient.callString("whl.getCurrentTerms", flavour, locale, lastAcceptedTimestamp);
			TermsAndCondition result = JacksonUtils.toObject(response, TermsAndCondition.class);
			// handleInvalidResponse throws on null, so the terms check below never dereferences a
			// null result.
			if (result == null) {
				RemoteHelper.handleInvalidResponse("whl.getCurrentTerms");
			}
			// No terms text means the accepted ones are still current.
			if (result.terms == null) {
				throw new TermsAndConditionUpToDateException();
			}
			return result;
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			RemoteHelper.handleUnexpectedException("whl.getCurrentTerms", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean acceptTerms(String username, String passHash, long timestamp) throws IOException {
		try {
			// The server's boolean is returned unchanged; only the transport check runs before the
			// fallback.
			return mClient.callBoolean("tgp.acceptTerms", username, passHash, timestamp);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			RemoteHelper.handleUnexpectedException("tgp.acceptTerms", e);
			throw new RuntimeException(e);
		}
	}
}
