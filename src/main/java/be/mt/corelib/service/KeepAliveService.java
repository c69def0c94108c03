/*
 * A start-only service with no work of its own: START_STICKY asks the system to recreate it after
 * its process is killed, and onBind returns null, so nothing can bind to it.
 */
package be.mt.corelib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the user is provisioned in apps that must always be reachable, so the system keeps
 * (and restarts) the app's process.
 */
public class KeepAliveService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
