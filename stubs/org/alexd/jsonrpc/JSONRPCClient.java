// Stand-in for org.alexd.jsonrpc.JSONRPCClient of the alexd Android JSON-RPC client library (no registry serves it).
package org.alexd.jsonrpc;

import android.util.Log;

import java.lang.reflect.Array;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONRPCClient {

	private static int sNextId = 1;

	protected int connectionTimeout = 15000;
	protected int soTimeout = 15000;
	protected boolean debug;

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/** Sends one request object and returns the whole reply object. */
	protected abstract JSONObject doJSONRequest(JSONObject request) throws JSONRPCException;

	protected JSONObject doRequest(String method, Object[] params) throws JSONRPCException {
		JSONObject request = new JSONObject();
		try {
			JSONArray jsonParams = new JSONArray();
			for (Object param : params) {
				jsonParams.put(toJson(param));
			}
			request.put("id", sNextId++);
			request.put("method", method);
			request.put("params", jsonParams);
		} catch (JSONException e) {
			throw new JSONRPCException("Invalid JSON request", e);
		}
		if (debug) {
			Log.d("JSONRPCClient", "Request: " + request);
		}
		JSONObject response = doJSONRequest(request);
		if (debug) {
			Log.d("JSONRPCClient", "Response: " + response);
		}
		Object error = response.opt("error");
		if (error != null && error != JSONObject.NULL) {
			throw new JSONRPCException(error);
		}
		return response;
	}

	private static Object toJson(Object value) throws JSONException {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof Enum) {
			return value.toString();
		}
		if (value.getClass().isArray()) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < Array.getLength(value); i++) {
				array.put(toJson(Array.get(value, i)));
			}
			return array;
		}
		return JSONObject.wrap(value);
	}

	public String callString(String method, Object... params) throws JSONRPCException {
		try {
			return doRequest(method, params).getString("result");
		} catch (JSONException e) {
			throw new JSONRPCException("Cannot convert result to String", e);
		}
	}

	public boolean callBoolean(String method, Object... params) throws JSONRPCException {
		try {
			return doRequest(method, params).getBoolean("result");
		} catch (JSONException e) {
			throw new JSONRPCException("Cannot convert result to boolean", e);
		}
	}

	public int callInt(String method, Object... params) throws JSONRPCException {
		try {
			return doRequest(method, params).getInt("result");
		} catch (JSONException e) {
			throw new JSONRPCException("Cannot convert result to int", e);
		}
	}

	public long callLong(String method, Object... params) throws JSONRPCException {
		try {
			return doRequest(method, params).getLong("result");
		} catch (JSONException e) {
			throw new JSONRPCException("Cannot convert result to long", e);
		}
	}

	public JSONObject callJSONObject(String method, Object... params) throws JSONRPCException {
		try {
			return doRequest(method, params).getJSONObject("result");
		} catch (JSONException e) {
			throw new JSONRPCException("Cannot convert result to JSONObject", e);
		}
	}
}
