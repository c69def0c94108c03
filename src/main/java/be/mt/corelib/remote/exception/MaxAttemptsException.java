/*
 * Subclass of IOException, so any method declaring IOException may throw it; its message is the
 * server code.
 */
package be.mt.corelib.remote.exception;

import java.io.IOException;

/**
 * Too many wrong verification codes. An IOException, so it passes through VerificationCheck.verifyCode.
 */
public class MaxAttemptsException extends IOException {

	public MaxAttemptsException(String code, Throwable cause) {
		super(code, cause);
	}
}
