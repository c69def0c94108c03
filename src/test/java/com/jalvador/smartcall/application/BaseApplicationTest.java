/*
 * Checks the application object Robolectric creates for this app. It checks that startup filled
 * the shared App managers and version prefix, and that a launcher start with no account goes to
 * sign-in. Screens is a JUnit rule whose open method builds activities; no account is signed in
 * here.
 */
package com.jalvador.smartcall.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import be.mt.corelib.application.BaseApplication.App;

import com.jalvador.smartcall.Screens;
import com.jalvador.smartcall.activity.MainActivity;
import com.jalvador.smartcall.provisioning.activity.WelcomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

	@Rule
	public final Screens screens = new Screens();

	@Test
	public void onCreateSetsEveryManagerOfTheApp() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
		assertEquals("smartcall-1.0", App.AppInfo.prefixedVersion);
		// Every manager listed must be set after startup; any one left null fails the loop.
		Object[] set = { App.Data, App.CallManager, App.ProvisioningManager, App.CallSummaryManager, App.CallAuthorizationManager,
				App.StatusManager, App.ServicePreferenceManager, App.SpecialNumberManager, App.GlobalManager, App.SupportSummaryManager };
		for (Object manager : set) {
			assertNotNull(manager);
		}
		// Neither is created by this app: no credit in the action bar, no presencing.
		assertNull(App.CreditManager);
		assertNull(App.MessageManager);
	}

	@Test
	public void freshInstallFromTheLauncherOpensTheSignInScreen() {
		// The launcher intent is resolved from the manifest, so this checks that the launcher
		// entry points at MainActivity.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

		ActivityController<MainActivity> controller = screens.open(MainActivity.class, launcher);

		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		// With no account, MainActivity starts WelcomeActivity and finishes itself, so it is not
		// left behind the sign-in screen.
		assertTrue(controller.get().isFinishing());
	}
}
