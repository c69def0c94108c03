/*
 * GOOD when the device status request completes, BAD on IOException; other exceptions reach
 * TaskLinker.run, which only catches failures to create a task.
 */
package be.mt.cherry.supportwizard;

import android.content.Context;

import be.mt.corelib.application.BaseApplication;

import java.io.IOException;

/**
 * Does the API accept the stored credentials? The status request needs them.
 */
public class ApiAuthenticationTask extends WizardTask {

	@Override
	public Result run(Context context) {
		try {
			BaseApplication.App.StatusManager.getDeviceStatus();
			return Result.GOOD;
		} catch (IOException e) {
			return Result.BAD;
		}
	}
}
