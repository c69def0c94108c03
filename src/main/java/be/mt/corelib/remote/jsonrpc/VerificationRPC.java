/*
 * Drives number and identity verification over JSON-RPC: requesting an SMS code for the account
 * number or for a given identity, asking whether the number is verified, and submitting a code or
 * a number. The request and verify calls treat a false reply as invalid and throw IOException, so
 * a normal return means the server said true. isNumberVerified returns its boolean as is. Each
 * JSONRPCException runs through the method's typed checks in order before the IOException
 * fallback.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.remote.api.VerificationApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.IdentityAreadyVerifiedException;
import be.mt.corelib.remote.exception.IdentityExistsException;
import be.mt.corelib.remote.exception.IdentityNotFoundException;
import be.mt.corelib.remote.exception.IdentityVerificationExpiredException;
import be.mt.corelib.remote.exception.InvalidParametersException;
import be.mt.corelib.remote.exception.MaxAttemptsException;
import be.mt.corelib.remote.exception.WrongCodeException;
import be.mt.corelib.remote.exception.WrongFixedCliException;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;

public class VerificationRPC extends BaseRpcCaller implements VerificationApi {

	public VerificationRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public void requestVerificationSms(String username, String password, boolean clear, String askIdNumber)
			throws CredentialsException, IdentityAreadyVerifiedException, IOException {
		try {
			if (!mClient.callBoolean("tgp.requestVerificationSms", username, password, clear, askIdNumber)) {
				RemoteHelper.handleInvalidResponse("tgp.requestVerificationSms");
			}
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			ExceptionChecker.checkIdentityAreadyVerifiedException(e);
			// Both already-verified checks run here, the plain one and its Sub counterpart, before
			// the fallback.
			ExceptionChecker.checkIdentitySubAreadyVerifiedException(e);
			RemoteHelper.handleUnexpectedException("tgp.requestVerificationSms", e);
		}
	}

	@Override
	public void requestVerificationSmsForIdentity(String username, String password, String identity,
			String verificationCallable, boolean clear, String askIdNumber)
			throws CredentialsException, IdentityAreadyVerifiedException, IdentityNotFoundException, IdentityExistsException,
			WrongFixedCliException, IOException {
		try {
			if (!mClient.callBoolean("tgp.requestVerificationSmsForIdentity", username, password, identity,
					verificationCallable, clear, askIdNumber)) {
				RemoteHelper.handleInvalidResponse("tgp.requestVerificationSmsForIdentity");
			}
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			ExceptionChecker.checkIdentityAreadyVerifiedException(e);
			ExceptionChecker.checkIdentitySubAreadyVerifiedException(e);
			ExceptionChecker.checkIdentityNotFoundException(e);
			ExceptionChecker.checkIdentityExistsException(e);
			ExceptionChecker.checkWrongFixedCliException(e);
			// Being void, the method needs no throw after this; the fallback always throws
			// IOException.
			RemoteHelper.handleUnexpectedException("tgp.requestVerificationSmsForIdentity", e);
		}
	}

	@Override
	public boolean isNumberVerified(String username, String password) throws CredentialsException, IOException {
		try {
			// The server's answer is returned directly; false is a normal result here, not an
			// error.
			return mClient.callBoolean("tgp.isNumberVerified", username, password);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("tgp.isNumberVerified", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void verifyIdentityWithCode(String username, String password, String identity, String callable,
			String verificationCode)
			throws CredentialsException, WrongCodeException, IdentityNotFoundException, IdentityAreadyVerifiedException,
			IdentityVerificationExpiredException, MaxAttemptsException, WrongFixedCliException, IOException {
		try {
			if (!mClient.callBoolean("tgp.verifyIdentityWithCode", username, password, identity, callable, verificationCode)) {
				RemoteHelper.handleInvalidResponse("tgp.verifyIdentityWithCode");
			}
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			// checkWrongCodeException is inherited from BaseRpcCaller and runs right after the
			// credential check. For example, a cause-less error whose message contains
			// "ERROR_WRONG_CODE" throws WrongCodeException here.
			checkWrongCodeException(e);
			ExceptionChecker.checkIdentityNotFoundException(e);
			ExceptionChecker.checkIdentityAreadyVerifiedException(e);
			ExceptionChecker.checkIdentitySubAreadyVerifiedException(e);
			ExceptionChecker.checkIdentityVerificationExpiredException(e);
			// MaxAttemptsException and WrongCodeException both extend IOException, so callers must
			// place their catch blocks before any IOException catch, or the code will not compile.
			ExceptionChecker.checkMaxAttemptsException(e);
			ExceptionChecker.checkWrongFixedCliException(e);
			RemoteHelper.handleUnexpectedException("tgp.verifyIdentityWithCode", e);
		}
	}

	@Override
	public void verifyNumber(String username, String password, String number)
			throws CredentialsException, InvalidParametersException, IOException {
		try {
			// The number is sent as given, and a false reply from the server becomes an
			// IOException.
			if (!mClient.callBoolean("tgp.verifyNumber", username, password, number)) {
				RemoteHelper.handleInvalidResponse("tgp.verifyNumber");
			}
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			ExceptionChecker.checkInvalidParametersException(e);
			// The invalid-parameters check runs last, so a transport or credential match takes
			// precedence over it.
			RemoteHelper.handleUnexpectedException("tgp.verifyNumber", e);
		}
	}
}
