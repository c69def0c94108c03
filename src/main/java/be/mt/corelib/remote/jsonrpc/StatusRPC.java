/*
 * Fetches the account status over JSON-RPC, parsing the JSON reply into Status and mapping
 * failures to CredentialsException or IOException.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.model.Status;
import be.mt.corelib.remote.api.StatusApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.util.JacksonUtils;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;

public class StatusRPC extends BaseRpcCaller implements StatusApi {

	public StatusRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public Status getStatus(String username, String passHash, String flavour, String locale)
			throws CredentialsException, IOException {
		try {
			String response = mClient.callString("tgp.getStatus", username, passHash, flavour, locale);
			Status result = JacksonUtils.toObject(response, Status.class);
			// A null parse result makes handleInvalidResponse throw IOException, so callers never
			// receive null.
			if (result == null) {
				RemoteHelper.handleInvalidResponse("tgp.getStatus");
			}
			return result;
		} catch (JSONRPCException e) {
			// The transport check runs before the credential check; any error left unmatched ends
			// in the IOException fallback.
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("tgp.getStatus", e);
			throw new RuntimeException(e);
		}
	}
}
