/*
 * IOException subtype thrown when the server reports no pending verification, with the code string
 * as its message.
 */
package com.jalvador.smartcall.remote.exception;

import java.io.IOException;

/**
 * The server has no pending verification for the account. An IOException, so it passes through
 * VerificationCheck.verifyCode.
 */
public class NotFoundException extends IOException {

	public NotFoundException(String code, Throwable cause) {
		super(code, cause);
	}
}
