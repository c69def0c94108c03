/*
 * Records every activity controller the test opens and closes them all after the test. open takes
 * the activity through Robolectric's full setup and keeps its controller, and start is shorthand
 * that returns the activity itself. after empties the list, so the same rule instance can serve
 * the next test.
 */
package com.jalvador.smartcall;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The screens a test opens as the system starts them, closed after the test as far as each got (paused, stopped,
 * destroyed), so that none stays on the event bus or lays itself out during a later test.
 */
public class Screens extends ExternalResource {

	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	public <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		// setup takes the activity through create, start, resume and visible before it is
		// returned.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		opened.add(screen);
		return screen;
	}

	public <T extends Activity> T start(Class<T> type, Intent intent) {
		return open(type, intent).get();
	}

	public <T extends Activity> T start(Class<T> type) {
		return start(type, null);
	}

	@Override
	protected void after() {
		// Closes in reverse order, so the most recently opened screen goes first.
		for (int i = opened.size() - 1; i >= 0; i--) {
			opened.get(i).close();
		}
		opened.clear();
	}
}
