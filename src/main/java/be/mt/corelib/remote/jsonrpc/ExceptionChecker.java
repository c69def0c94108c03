/*
 * Maps a JSONRPCException to one of the app's typed exceptions. checkIOException looks at the
 * cause and rethrows it when it is an IOException. Every other check applies only when the
 * exception wraps no cause, and it throws its own exception when a fixed code appears anywhere in
 * the message. Each method returns normally when nothing matches, so callers chain the checks they
 * need, finish with their own fallback, and the first check that matches wins.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.EmailExistsException;
import be.mt.corelib.remote.exception.IdentityAreadyVerifiedException;
import be.mt.corelib.remote.exception.IdentityExistsException;
import be.mt.corelib.remote.exception.IdentityNotFoundException;
import be.mt.corelib.remote.exception.IdentityVerificationExpiredException;
import be.mt.corelib.remote.exception.InvalidParametersException;
import be.mt.corelib.remote.exception.MaxAttemptsException;
import be.mt.corelib.remote.exception.MaxDevicesException;
import be.mt.corelib.remote.exception.NotSupportedException;
import be.mt.corelib.remote.exception.PhoneExistsException;
import be.mt.corelib.remote.exception.TechErrorException;
import be.mt.corelib.remote.exception.UnknownUserException;
import be.mt.corelib.remote.exception.UserSuspendedException;
import be.mt.corelib.remote.exception.WrongFixedCliException;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Holds only static methods and keeps no state.
 */
public class ExceptionChecker {

	public static final void checkIOException(JSONRPCException e) throws IOException {
		// A connect timeout is passed to RemoteHelper before the IOException test; if that helper
		// returns normally, the timeout still reaches the next test, because
		// ConnectTimeoutException is an IOException subclass in Apache HttpClient.
		if (e.getCause() instanceof ConnectTimeoutException) {
			RemoteHelper.handleUnexpectedException(e);
		}

		if (e.getCause() instanceof IOException) {
			// The IOException cause itself is rethrown, not the wrapper, so callers see the
			// transport error type directly.
			throw (IOException) e.getCause();
		}

	}

	public static final void checkCredentialsException(JSONRPCException e) throws CredentialsException {
		// Matching is by substring, so a message such as "Fault: ERROR_CREDENTIALS (bad hash)"
		// with no cause throws CredentialsException, while the same text on an exception that has
		// a cause is ignored here.
		if ((e.getCause() == null) && e.getMessage().contains("ERROR_CREDENTIALS")) {
			throw new CredentialsException("ERROR_CREDENTIALS", e);
		}
	}
    
    public static final void checkMaxDevicesException(JSONRPCException e) throws MaxDevicesException {
        if ((e.getCause() == null) && e.getMessage().contains("ERROR_MAX_DEVICES")) {
            throw new MaxDevicesException("ERROR_MAX_DEVICES", e);
        }
    }
    
    public static final void checkUserSuspendedException(JSONRPCException e) throws UserSuspendedException {
        if ((e.getCause() == null) && e.getMessage().contains("ERROR_USER_SUSPENDED")) {
            throw new UserSuspendedException("ERROR_USER_SUSPENDED", e);
        }
    }
    
    public static final void checkUnknownUserException(JSONRPCException e) throws UnknownUserException {
        if ((e.getCause() == null) && e.getMessage().contains("ERROR_UNK_USER")) {
            throw new UnknownUserException("ERROR_UNK_USER", e);
        }
    }
    
    public static final void checkInvalidParametersException(JSONRPCException e) throws InvalidParametersException {
        // A message that holds more than one code is mapped by whichever check the caller runs
        // first.
        if ((e.getCause() == null) && e.getMessage().contains("ERROR_INVALID_PARAMETERS")) {
            throw new InvalidParametersException("ERROR_INVALID_PARAMETERS", e);
        }
    }
    
    public static final void checkEmailExistsException(JSONRPCException e) throws EmailExistsException {
        if ((e.getCause() == null) && e.getMessage().contains("ERROR_EMAIL_EXISTS")) {
            throw new EmailExistsException("ERROR_EMAIL_EXISTS", e);
        }
    }
    
    public static final void checkPhoneExistsException(JSONRPCException e) throws PhoneExistsException {
        if ((e.getCause() == null) && e.getMessage().contains("ERROR_PHONE_EXISTS")) {
            throw new PhoneExistsException("ERROR_PHONE_EXISTS", e);
        }
    }
    
    public static final void checkIdentityNotFoundException(JSONRPCException e) throws IdentityNotFoundException {
        if ((e.getCause() == null) && e.getMessage().contains("ERROR_IDENTITY_NOT_FOUND")) {
            throw new IdentityNotFoundException("ERROR_IDENTITY_NOT_FOUND", e);
        }
    }
    
    public static final void checkIdentityExistsException(JSONRPCException e) throws IdentityExistsException {
        if ((e.getCause() == null) && e.getMessage().contains("ERROR_IDENTITY_EXISTS")) {
            throw new IdentityExistsException("ERROR_IDENTITY_EXISTS", e);
        }
    }

    public static final void checkIdentityAreadyVerifiedException(JSONRPCException e) throws IdentityAreadyVerifiedException {
        if ((e.getCause() == null) && e.getMessage().contains("ERROR_IDENTITY_ALREADY_VERIFIED")) {
            throw new IdentityAreadyVerifiedException("ERROR_IDENTITY_ALREADY_VERIFIED", e);
        }
    }
    
    /**
     * This throws the same exception type as checkIdentityAreadyVerifiedException but for a
     * different code, so callers can tell the two apart only by the message "ERROR_SUB_VERIFIED".
     */
    public static final void checkIdentitySubAreadyVerifiedException(JSONRPCException e) throws IdentityAreadyVerifiedException {
        if ((e.getCause() == null) && e.getMessage().contains("ERROR_SUB_VERIFIED")) {
            throw new IdentityAreadyVerifiedException("ERROR_SUB_VERIFIED", e);
        }
    }

    public static final void checkIdentityVerificationExpiredException(JSONRPCException e) throws IdentityVerificationExpiredException {
        if ((e.getCause() == null) && e.getMessage().contains("ERROR_IDENTITY_VERIFICATION_EXPIRED")) {
            throw new IdentityVerificationExpiredException("ERROR_IDENTITY_VERIFICATION_EXPIRED", e);
        }
    }
    
    public static final void checkMaxAttemptsException(JSONRPCException e) throws MaxAttemptsException {
        if ((e.getCause() == null) && e.getMessage().contains("ERROR_MAX_ATTEMPTS")) {
            throw new MaxAttemptsException("ERROR_MAX_ATTEMPTS", e);
        }
    }
    
    public static final void checkWrongFixedCliException(JSONRPCException e) throws WrongFixedCliException {
        if ((e.getCause() == null) && e.getMessage().contains("ERROR_WRONG_FIXED_CLI")) {
            throw new WrongFixedCliException("ERROR_WRONG_FIXED_CLI", e);
        }
    }

    public static final void checkTechErrorException(JSONRPCException e) throws TechErrorException {
        if ((e.getCause() == null) && e.getMessage().contains("ERROR_TECH_ERROR")) {
            throw new TechErrorException("ERROR_TECH_ERROR", e);
        }
    }

	public static final void checkNotSupportedException(JSONRPCException e) throws NotSupportedException {
		// This is the only check that matches a phrase rather than an ERROR_ code, yet it still
		// labels the thrown exception "ERROR_NOT_SUPPORTED".
		if ((e.getCause() == null) && e.getMessage().contains("is not supported")) {
			throw new NotSupportedException("ERROR_NOT_SUPPORTED", e);
		}
	}
}
