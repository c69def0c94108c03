/*
 * Fetches special numbers for a flavor, handover numbers and authorized destinations over
 * JSON-RPC. Each reply comes back as a JSON string and is parsed with JacksonUtils. RPC failures
 * pass the ExceptionChecker IO check and the generic handler, then are rethrown as
 * RuntimeException. Unlike GlobalRPC, no credentials check runs here.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.model.Destination;
import be.mt.corelib.model.ServiceHandoverNumber;
import be.mt.corelib.model.SpecialNumber;
import be.mt.corelib.remote.api.SpecialNumberApi;
import be.mt.corelib.util.JacksonUtils;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;

public class SpecialNumberRPC extends BaseRpcCaller implements SpecialNumberApi {

	public SpecialNumberRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public List<SpecialNumber> getSpecialNumbers(String flavor) throws IOException {
		try {
			String result = mClient.callString("whl.getSpecialNumbers", flavor);
			// The Class-based toList overload is what makes the JSONException catch below
			// necessary. Parse errors skip the ExceptionChecker step.
			return JacksonUtils.toList(result, SpecialNumber.class);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			RemoteHelper.handleUnexpectedException("whl.getSpecialNumbers", e);
			throw new RuntimeException(e);
		} catch (JSONException e) {
			RemoteHelper.handleUnexpectedException("whl.getSpecialNumbers", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<ServiceHandoverNumber> getHandoverNumbers(String username, String passHash) throws IOException {
		try {
			String hoNumbers = mClient.callString("whl.getHandoverNumbers", username, passHash);
			// The anonymous TypeReference subclass carries the full generic list type, and this
			// overload needs no JSONException catch.
			return JacksonUtils.toList(hoNumbers, new TypeReference<List<ServiceHandoverNumber>>() { });
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			RemoteHelper.handleUnexpectedException("whl.getHandoverNumbers", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public Destination getAllowedDestinations(String username, String passHash) throws IOException {
		try {
			String destination = mClient.callString("whl.getAuthorizedDestinations", username, passHash);
			// Parsed into a single Destination object rather than a list.
			return JacksonUtils.toObject(destination, Destination.class);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			RemoteHelper.handleUnexpectedException("whl.getAuthorizedDestinations", e);
			throw new RuntimeException(e);
		}
	}
}
