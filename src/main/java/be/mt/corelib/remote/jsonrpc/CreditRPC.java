/*
 * Reads account credit data from the JSON-RPC server and uses the same error sequence as the other
 * callers: the I/O check, the credentials check, then the generic handler followed by a
 * RuntimeException. getCreditDuration returns the server's long directly. The other two methods
 * receive a JSON string and map it with JacksonUtils to a Credit or to a list of CreditLimit.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.model.Credit;
import be.mt.corelib.model.CreditLimit;
import be.mt.corelib.remote.api.CreditApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.util.JacksonUtils;

import java.io.IOException;
import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;

public class CreditRPC extends BaseRpcCaller implements CreditApi {

	public CreditRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public long getCreditDuration(String username, String passHash) throws CredentialsException, IOException {

		try {
			return mClient.callLong("whl.getCreditDuration", username, passHash);

		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("whl.getCreditDuration", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public Credit getDetailedCredit(String username, String passHash) throws CredentialsException, IOException {
		try {

			String response = mClient.callString("whl.getDetailedCredit", username, passHash);

			Credit result = JacksonUtils.toObject(response, Credit.class);

			// A null mapping result is treated as a malformed reply; if handleInvalidResponse
			// returns normally, null is returned to the caller.
			if (result == null) {
				RemoteHelper.handleInvalidResponse("whl.getDetailedCredit");
			}

			return result;

		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("whl.getDetailedCredit", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<CreditLimit> getAccountLimits(String username,
			String passHash) throws CredentialsException, IOException {
		try {

			String limitString = mClient.callString("whl.getAccountLimits", username, passHash);
			return JacksonUtils.toList(limitString, CreditLimit.class);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("whl.getAccountLimits", e);
			throw new RuntimeException(e);
		} catch (JSONException e) {
			RemoteHelper.handleUnexpectedException("whl.getAccountLimits", e);
			throw new RuntimeException(e);
		}
	}
}
