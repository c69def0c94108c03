/*
 * Overrides doJSONRequest to walk mServers in list order, pointing the inherited serviceUri at
 * each server's /api URL before passing the request to the parent. The first answer, or any error
 * whose cause is not an IOException, ends the walk. If every server fails on transport, the last
 * IOException becomes the cause of the final exception.
 */
package be.mt.corelib.jsonrpc;

import android.content.Context;

import be.mt.corelib.model.OspreyServer;

import java.io.IOException;
import java.util.List;

import org.alexd.jsonrpc.JSONRPCException;
import org.alexd.jsonrpc.JSONRPCHttpClient;
import org.json.JSONObject;

/**
 * Sends each request to the Osprey servers in list order until one answers. A transport failure
 * moves on to the next server; a server error is returned at once.
 */
public class RedundantJSONRPCHttpClient extends JSONRPCHttpClient {

	private final List<OspreyServer> mServers;

	public RedundantJSONRPCHttpClient(Context context, List<OspreyServer> servers, String versionName) {
		// No URI is given here; serviceUri is set for each server inside doJSONRequest.
		super(null, versionName);
		mServers = servers;
	}

	@Override
	protected JSONObject doJSONRequest(JSONObject request) throws JSONRPCException {
		// Covers an empty server list, so that the final exception always has an IOException as
		// its cause.
		IOException lastFailure = new IOException("No Osprey server available");
		for (OspreyServer server : mServers) {
			serviceUri = server.getClientApiUrl();
			try {
				return super.doJSONRequest(request);
			} catch (JSONRPCException e) {
				if (!(e.getCause() instanceof IOException)) {
					throw e;
				}
				lastFailure = (IOException) e.getCause();
			}
		}
		throw new JSONRPCException("No Osprey server reachable", lastFailure);
	}
}
