/*
 * Subclass of IOException carrying the server code as its message, so IOException catch blocks
 * also catch it.
 */
package be.mt.corelib.remote.exception;

import java.io.IOException;

/**
 * The verification code is wrong. An IOException, so it passes through VerificationCheck.verifyCode.
 */
public class WrongCodeException extends IOException {

	public WrongCodeException(String code, Throwable cause) {
		super(code, cause);
	}
}
