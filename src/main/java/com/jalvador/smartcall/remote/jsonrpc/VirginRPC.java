/*
 * JSON-RPC implementation of VirginApi. Each method calls one whl.* method on the shared client
 * and parses the reply with Jackson. A JSONRPCException is passed through ExceptionChecker's typed
 * checks in a fixed order before the unexpected-error handler gets it.
 */
package com.jalvador.smartcall.remote.jsonrpc;

import be.mt.corelib.model.UsernamePasswordCombo;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.MaxAttemptsException;
import be.mt.corelib.remote.exception.WrongCodeException;
import be.mt.corelib.remote.exception.WrongFixedCliException;
import be.mt.corelib.remote.jsonrpc.BaseRpcCaller;
import be.mt.corelib.remote.jsonrpc.ExceptionChecker;
import be.mt.corelib.remote.jsonrpc.RemoteHelper;
import be.mt.corelib.util.JacksonUtils;

import com.jalvador.smartcall.model.Plan;
import com.jalvador.smartcall.remote.api.VirginApi;
import com.jalvador.smartcall.remote.exception.NotFoundException;

import java.io.IOException;
import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;

public class VirginRPC extends BaseRpcCaller implements VirginApi {

	public VirginRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public UsernamePasswordCombo requestCredentials(String fixedPhone, String deviceUid) throws WrongFixedCliException, IOException {
		try {
			String response = mClient.callString("whl.requestCredentials", fixedPhone, deviceUid);
			// A null parse result is reported as an invalid response instead of being returned.
			UsernamePasswordCombo result = JacksonUtils.toObject(response, UsernamePasswordCombo.class);
			if (result == null) {
				RemoteHelper.handleInvalidResponse("whl.requestCredentials");
			}
			return result;
		} catch (JSONRPCException e) {
			// Each check throws its own exception when the error matches and returns otherwise, so
			// the order of the checks decides which mapping wins.
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkWrongFixedCliException(e);
			RemoteHelper.handleUnexpectedException("whl.requestCredentials", e);
			// The compiler needs every path to return or throw, and this throw closes that path.
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<Plan> getUserPlans(String username, String passwordHash, String locale) throws CredentialsException, IOException {
		try {
			String plans = mClient.callString("whl.getUserPlans", username, passwordHash, locale);
			return JacksonUtils.toList(plans, Plan.class);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("whl.getUserPlans", e);
			throw new RuntimeException(e);
		} catch (JSONException e) {
			RemoteHelper.handleUnexpectedException("whl.getUserPlans", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void verifyCode(String username, String passwordHash, String code)
			throws CredentialsException, WrongCodeException, MaxAttemptsException, NotFoundException, IOException {
		try {
			// A false reply is reported as an invalid response, not as a wrong code.
			if (!mClient.callBoolean("whl.verifyCode", username, passwordHash, code)) {
				RemoteHelper.handleInvalidResponse("whl.verifyCode");
			}
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			// Called without ExceptionChecker, so this check comes from BaseRpcCaller.
			checkWrongCodeException(e);
			ExceptionChecker.checkMaxAttemptsException(e);
			// Only errors with no cause whose message contains ERROR_NOT_FOUND become
			// NotFoundException, which callers receive as an IOException.
			if ((e.getCause() == null) && e.getMessage().contains("ERROR_NOT_FOUND")) {
				throw new NotFoundException("ERROR_NOT_FOUND", e);
			}
			RemoteHelper.handleUnexpectedException("whl.verifyCode", e);
		}
	}
}
