package com.jalvador.smartcall;

import android.app.Application;
import android.os.Bundle;

import be.mt.cherry.devices.DeviceUtil;
import be.mt.corelib.application.BaseApplication.App;
import be.mt.corelib.auth.SupportAuthManager;
import be.mt.corelib.dao.provider.OspreyProvider;
import be.mt.corelib.dao.provider.SpearProvider;
import be.mt.corelib.model.UsernamePasswordCombo;

import com.jalvador.smartcall.remote.jsonrpc.VirginApiProviderRPC;

import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;

/** A signed-in account as the app keeps it: the Osprey and SIP server lists, and credentials the backend issued. */
public final class TestAccounts {

	public static final String FIXED = "02012345678";

	public static void signIn() throws Exception {
		Backend.start(Backend.DEFAULT_PORT);
		Backend.reset();
		Application app = RuntimeEnvironment.getApplication();
		OspreyProvider osprey = App.Data.getListProvider(OspreyProvider.class);
		osprey.onProvisioning(App.ProvisioningManager);
		UsernamePasswordCombo combo = new VirginApiProviderRPC(app, App.AppInfo.versionName, osprey).getVirginApi()
				.requestCredentials(FIXED, DeviceUtil.getUniqueDeviceId(app));
		Bundle credentials = new Bundle();
		credentials.putString(SupportAuthManager.CREDENTIAL_USERNAME, combo.username);
		credentials.putString(SupportAuthManager.CREDENTIAL_PASSWORD, combo.password);
		new SupportAuthManager(app, null).updateCredentials(credentials);
		App.Data.getListProvider(SpearProvider.class).refresh();
	}
}
