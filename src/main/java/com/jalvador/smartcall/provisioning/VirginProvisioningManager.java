/*
 * Provisioning manager that registers one verification check and lets the login screen submit a
 * fixed phone number. The constructor hands the validation screen class to the library manager and
 * builds the check with the welcome screen class. updateFixedPhone() wraps the number in a
 * credentials bundle and passes it to the library's credential update.
 */
package com.jalvador.smartcall.provisioning;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;

import com.jalvador.smartcall.activity.ValidationActivity;
import com.jalvador.smartcall.provisioning.activity.WelcomeActivity;
import com.jalvador.smartcall.provisioning.check.VirginVerificationCheck;
import com.jalvador.smartcall.remote.VirginApiProvider;

import java.io.IOException;

public class VirginProvisioningManager extends ProvisioningManager {
	
	private VirginVerificationCheck mVerificationCheck;

	public VirginProvisioningManager(AuthManager authManager, VirginApiProvider remote, Context context) {
		super(authManager, context, ValidationActivity.class);

		mVerificationCheck = new VirginVerificationCheck(context, authManager, remote, WelcomeActivity.class);
		
		addCheck(mVerificationCheck);
	}
	
	public Intent updateFixedPhone(String phone) throws VirginVerificationCheck.VerificationException, ProvisioningException, IOException {
		Bundle credentials = new Bundle();
		
		// The number travels in the bundle under this literal key; no other credential is added.
		credentials.putString("VirginAuthManager.CREDENTIAL_FIXED_PHONE", phone);
		
		return updateCredentials(credentials);
	}

}
