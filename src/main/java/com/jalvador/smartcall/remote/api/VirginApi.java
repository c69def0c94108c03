/*
 * Remote calls for signing in by fixed-line number: requesting credentials for a number and
 * device, verifying the SMS code, and listing the user's plans. Failures come back as typed
 * exceptions, so callers can react to a wrong number, rejected credentials or a wrong code.
 */
package com.jalvador.smartcall.remote.api;

import be.mt.corelib.model.UsernamePasswordCombo;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.MaxAttemptsException;
import be.mt.corelib.remote.exception.WrongCodeException;
import be.mt.corelib.remote.exception.WrongFixedCliException;

import com.jalvador.smartcall.model.Plan;
import com.jalvador.smartcall.remote.exception.NotFoundException;

import java.io.IOException;
import java.util.List;

/**
 * Login by fixed-line number, its SMS code and the user's plans.
 */
public interface VirginApi {

	/**
	 * New credentials for the account of a fixed-line number, on this device.
	 */
	UsernamePasswordCombo requestCredentials(String fixedPhone, String deviceUid) throws WrongFixedCliException, IOException;

	/**
	 * Plans of the account, with the locale string passed to the server as is.
	 */
	List<Plan> getUserPlans(String username, String passwordHash, String locale) throws CredentialsException, IOException;

	/**
	 * Checks the SMS code sent for the account's number; on success the number is verified.
	 */
	void verifyCode(String username, String passwordHash, String code)
			throws CredentialsException, WrongCodeException, MaxAttemptsException, NotFoundException, IOException;
}
