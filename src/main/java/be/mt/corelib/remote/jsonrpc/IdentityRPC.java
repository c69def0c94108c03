/*
 * Manages a user's calling identities over JSON-RPC: switching the active identity, adding one,
 * requesting its verification, adding it to or removing it from the callable numbers, and listing
 * all identities. Every method sends the username and password with the call. On a
 * JSONRPCException it runs that method's ExceptionChecker checks in order and reports the rest
 * through RemoteHelper as an IOException. Boolean replies are handled two ways: some methods
 * return the server's answer, while addIdentity and requestVerificationForIdentity treat false as
 * an invalid response.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.model.Identity;
import be.mt.corelib.model.ServiceIdentity;
import be.mt.corelib.remote.api.IdentityApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.IdentityAreadyVerifiedException;
import be.mt.corelib.remote.exception.IdentityExistsException;
import be.mt.corelib.remote.exception.IdentityNotFoundException;
import be.mt.corelib.remote.exception.InvalidParametersException;
import be.mt.corelib.remote.exception.WrongFixedCliException;
import be.mt.corelib.util.JacksonUtils;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;

public class IdentityRPC extends BaseRpcCaller implements IdentityApi {

	public IdentityRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public boolean changeMyCallingIdentity(String username, String password, Identity id)
			throws IOException, CredentialsException, InvalidParametersException {
		try {
			// The Identity is sent as its two fields, type then value, rather than as one object;
			// a null id throws NullPointerException before any request is made.
			return mClient.callBoolean("tgp.changeMyCallingIdentity", username, password, id.type, id.value);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			ExceptionChecker.checkInvalidParametersException(e);
			RemoteHelper.handleUnexpectedException("tgp.changeMyCallingIdentity", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void addIdentity(String username, String password, String identity, String verificationCallable,
			boolean clear, String askIdNumber, String requestedCliType)
			throws CredentialsException, IdentityExistsException, IdentityAreadyVerifiedException, WrongFixedCliException,
			IOException {
		try {
			// The server's boolean is not returned: false becomes an IOException through
			// handleInvalidResponse, so a normal return means the server answered true.
			if (!mClient.callBoolean("tgp.addIdentity", username, password, identity, verificationCallable, clear,
					askIdNumber, requestedCliType)) {
				RemoteHelper.handleInvalidResponse("tgp.addIdentity");
			}
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			ExceptionChecker.checkIdentityExistsException(e);
			ExceptionChecker.checkIdentityAreadyVerifiedException(e);
			ExceptionChecker.checkIdentitySubAreadyVerifiedException(e);
			ExceptionChecker.checkWrongFixedCliException(e);
			// No throw follows because the method is void; handleUnexpectedException always throws
			// IOException, so nothing after the catch runs on failure.
			RemoteHelper.handleUnexpectedException("tgp.addIdentity", e);
		}
	}

	@Override
	public void requestVerificationForIdentity(String username, String password, String identity,
			String verificationCallable, boolean clear, String askIdNumber)
			throws CredentialsException, IdentityNotFoundException, IdentityExistsException, WrongFixedCliException,
			IOException {
		try {
			if (!mClient.callBoolean("tgp.requestVerificationForIdentity", username, password, identity,
					verificationCallable, clear, askIdNumber)) {
				RemoteHelper.handleInvalidResponse("tgp.requestVerificationForIdentity");
			}
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			ExceptionChecker.checkIdentityNotFoundException(e);
			ExceptionChecker.checkIdentityExistsException(e);
			ExceptionChecker.checkWrongFixedCliException(e);
			RemoteHelper.handleUnexpectedException("tgp.requestVerificationForIdentity", e);
		}
	}

	@Override
	public boolean removeIdentityFromCallables(String username, String password, String identity, String phonenumber)
			throws CredentialsException, IdentityNotFoundException, IdentityExistsException, WrongFixedCliException,
			IOException {
		// Removal and addition share changeCallables and differ only in the RPC method name they
		// send.
		return changeCallables("tgp.removeIdentityFromCallables", username, password, identity, phonenumber);
	}

	@Override
	public boolean addIdentityToCallables(String username, String password, String identity, String phonenumber)
			throws CredentialsException, IdentityNotFoundException, IdentityExistsException, WrongFixedCliException,
			IOException {
		return changeCallables("tgp.addIdentityToCallables", username, password, identity, phonenumber);
	}

	/**
	 * Returns the server's boolean as is, unlike addIdentity, so false reaches the caller instead
	 * of becoming an IOException. The method name passed in also labels the error log.
	 */
	private boolean changeCallables(String method, String username, String password, String identity, String phonenumber)
			throws CredentialsException, IdentityNotFoundException, IdentityExistsException, WrongFixedCliException,
			IOException {
		try {
			return mClient.callBoolean(method, username, password, identity, phonenumber);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			ExceptionChecker.checkIdentityNotFoundException(e);
			ExceptionChecker.checkIdentityExistsException(e);
			ExceptionChecker.checkWrongFixedCliException(e);
			RemoteHelper.handleUnexpectedException(method, e);
			// Never reached, since the fallback always throws; the statement lets the non-void
			// method compile.
			throw new RuntimeException(e);
		}
	}

	@Override
	public ServiceIdentity myIdentities(String username, String password) throws CredentialsException, IOException {
		try {
			String response = mClient.callString("tgp.myIdentities", username, password);
			// The JSON reply is parsed into ServiceIdentity, and a null parse result is turned
			// into an IOException by handleInvalidResponse.
			ServiceIdentity result = JacksonUtils.toObject(response, ServiceIdentity.class);
			if (result == null) {
				RemoteHelper.handleInvalidResponse("tgp.myIdentities");
			}
			return result;
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("tgp.myIdentities", e);
			throw new RuntimeException(e);
		}
	}
}
