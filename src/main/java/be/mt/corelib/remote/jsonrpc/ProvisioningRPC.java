/*
 * Obtains a username and password pair from the server in three ways: by login username and phone
 * with a MAC address, by an external partner id, or by creating a new end user. Each reply string
 * goes through toCombo, which parses it and rejects a null result. Each JSONRPCException is
 * matched against the typed checks for that call before falling back to an IOException.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.model.UsernamePasswordCombo;
import be.mt.corelib.remote.api.ProvisioningApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.EmailExistsException;
import be.mt.corelib.remote.exception.InvalidParametersException;
import be.mt.corelib.remote.exception.MaxDevicesException;
import be.mt.corelib.remote.exception.PhoneExistsException;
import be.mt.corelib.remote.exception.UnknownUserException;
import be.mt.corelib.util.JacksonUtils;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;

public class ProvisioningRPC extends BaseRpcCaller implements ProvisioningApi {

	public ProvisioningRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public UsernamePasswordCombo requestUsernameAndPasswordWithLogin(String loginUsername, String loginPhone,
			String macAddress) throws UnknownUserException, CredentialsException, MaxDevicesException, IOException {
		try {
			// The method name is passed twice: once for the RPC and once so toCombo can name it in
			// the invalid-response log.
			return toCombo("whl.requestUsernameAndPasswordWithLogin",
					mClient.callString("whl.requestUsernameAndPasswordWithLogin", loginUsername, loginPhone, macAddress));
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			// The check order decides which typed exception wins when one error text could match
			// several checks.
			ExceptionChecker.checkUnknownUserException(e);
			ExceptionChecker.checkCredentialsException(e);
			ExceptionChecker.checkMaxDevicesException(e);
			RemoteHelper.handleUnexpectedException("whl.requestUsernameAndPasswordWithLogin", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public UsernamePasswordCombo requestUsernameAndPasswordWithExternalId(String username, String pass,
			ExternalPartnerType externalPartnerType, String externalId)
			throws UnknownUserException, CredentialsException, IOException {
		try {
			// The partner type is sent as its string field, not as the enum name.
			return toCombo("whl.requestUsernameAndPasswordWithExternalId", mClient.callString(
					"whl.requestUsernameAndPasswordWithExternalId", username, pass, externalPartnerType.string, externalId));
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkUnknownUserException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("whl.requestUsernameAndPasswordWithExternalId", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public UsernamePasswordCombo createEnduser(String email, String mobileNumber, String firstName, String lastName)
			throws InvalidParametersException, EmailExistsException, PhoneExistsException, IOException {
		try {
			return toCombo("whl.createEnduser",
					mClient.callString("whl.createEnduser", email, mobileNumber, firstName, lastName));
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkInvalidParametersException(e);
			ExceptionChecker.checkEmailExistsException(e);
			ExceptionChecker.checkPhoneExistsException(e);
			RemoteHelper.handleUnexpectedException("whl.createEnduser", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parses the reply into UsernamePasswordCombo. A null result makes handleInvalidResponse throw
	 * IOException naming the method, so a non-null combo is always returned.
	 */
	private static UsernamePasswordCombo toCombo(String method, String response) throws IOException {
		UsernamePasswordCombo combo = JacksonUtils.toObject(response, UsernamePasswordCombo.class);
		if (combo == null) {
			RemoteHelper.handleInvalidResponse(method);
		}
		return combo;
	}
}
