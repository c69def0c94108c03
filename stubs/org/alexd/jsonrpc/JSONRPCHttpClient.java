// Stand-in for org.alexd.jsonrpc.JSONRPCHttpClient of the alexd Android JSON-RPC client library (no registry serves it):
// JSON-RPC over HTTP POST with Apache HttpClient.
package org.alexd.jsonrpc;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONRPCHttpClient extends JSONRPCClient {

	/** The address requests are posted to; subclasses may change it between requests. */
	protected String serviceUri;
	private final String mUserAgent;

	public JSONRPCHttpClient(String uri, String userAgent) {
		serviceUri = uri;
		mUserAgent = userAgent;
	}

	@Override
	protected JSONObject doJSONRequest(JSONObject request) throws JSONRPCException {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, soTimeout);
		DefaultHttpClient client = new DefaultHttpClient(params);
		try {
			HttpPost post = new HttpPost(serviceUri);
			if (mUserAgent != null) {
				post.setHeader("User-Agent", mUserAgent);
			}
			StringEntity entity = new StringEntity(request.toString(), "UTF-8");
			entity.setContentType("application/json");
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			int status = response.getStatusLine().getStatusCode();
			if (status != 200) {
				throw new IOException("HTTP " + status + " from " + serviceUri);
			}
			return new JSONObject(body);
		} catch (IOException e) {
			throw new JSONRPCException("IO error with " + serviceUri, e);
		} catch (JSONException e) {
			throw new JSONRPCException("Invalid JSON response from " + serviceUri, new IOException(e));
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
