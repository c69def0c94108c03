/*
 * Fetches the three server lists over JSON-RPC through one shared helper, differing only in the
 * RPC method name. The reply string is converted to a list of strings. Credential and transport
 * errors go through the typed checks, and any other failure, including a JSONException, becomes an
 * IOException.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.remote.api.ServerListApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.util.JacksonUtils;

import java.io.IOException;
import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;

public class ServerListRPC extends BaseRpcCaller implements ServerListApi {

	public ServerListRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public List<String> getSpearServers(String username, String passHash, String appVersionNumber, boolean flag)
			throws CredentialsException, IOException {
		return getServers("whl.getSpearServers", username, passHash, appVersionNumber, flag);
	}

	@Override
	public List<String> getSonarServers(String username, String passHash, String appVersionNumber, boolean flag)
			throws CredentialsException, IOException {
		return getServers("whl.getSonarServers", username, passHash, appVersionNumber, flag);
	}

	@Override
	public List<String> getKeyholeServers(String username, String passHash, String appVersionNumber, boolean flag)
			throws CredentialsException, IOException {
		return getServers("whl.getKeyholeServers", username, passHash, appVersionNumber, flag);
	}

	/**
	 * flag is forwarded unchanged as the last RPC argument, after the app version number.
	 */
	private List<String> getServers(String method, String username, String passHash, String appVersionNumber, boolean flag)
			throws CredentialsException, IOException {
		try {
			String servers = mClient.callString(method, username, passHash, appVersionNumber, flag);
			return JacksonUtils.toList(servers, String.class);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException(method, e);
			// Unreachable, since the fallback always throws, but the compiler needs a statement
			// that ends the method.
			throw new RuntimeException(e);
		} catch (JSONException e) {
			// A JSONException skips the typed checks and goes straight to the fallback, which logs
			// it and throws IOException.
			RemoteHelper.handleUnexpectedException(method, e);
			throw new RuntimeException(e);
		}
	}
}
