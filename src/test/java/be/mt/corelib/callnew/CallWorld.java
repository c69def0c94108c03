package be.mt.corelib.callnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CallLog;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;

import be.mt.corelib.application.BaseApplication.App;

import com.jalvador.smartcall.TestAccounts;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What a phone gives the calls: a signed-in account, Wi-Fi, a SIM country, a GSM dialer, the contacts and call log
 * providers, and the captive-portal check servers (the hosts file in surefire's argLine maps their names to 127.0.0.1).
 */
public class CallWorld extends ContentProvider {

	public static final String CONTACT_NUMBER = "+442071234567";
	public static final ComponentName GSM_DIALER = new ComponentName("com.android.phone", "com.android.phone.OutgoingCallBroadcaster");
	public static final List<ContentValues> callLog = new ArrayList<ContentValues>();
	private static HttpServer sCaptiveCheck;

	public static void setUp() throws Exception {
		TestAccounts.signIn();
		EventBus.getDefault().removeAllStickyEvents();
		callLog.clear();
		Application app = RuntimeEnvironment.getApplication();
		setWifi(true);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
		IntentFilter call = new IntentFilter("android.intent.action.CALL");
		call.addDataScheme("tel");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(GSM_DIALER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(GSM_DIALER, call);
		Robolectric.setupContentProvider(CallWorld.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(CallWorld.class, "com.android.contacts");
		if (sCaptiveCheck == null) {
			sCaptiveCheck = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			sCaptiveCheck.createContext("/network", exchange -> {
				byte[] body = "network_ok\n".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			sCaptiveCheck.start();
		}
	}

	/** Ends the current call (once rung, as Call.stop needs), so that none of its SIP events reaches a later test. */
	public static void tearDown() throws Exception {
		Call call = App.CallManager.getCurrentCall();
		if (call != null && call.getDirection() == Call.Direction.OUTGOING) {
			until(() -> call.getState() != Call.State.INITIAL);
			call.stop();
		}
		stopCaptiveCheck();
	}

	public static void stopCaptiveCheck() {
		if (sCaptiveCheck != null) {
			sCaptiveCheck.stop(0);
			sCaptiveCheck = null;
		}
	}

	public static void setWifi(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper until the condition holds (the call thread and AsyncTasks run on their own threads). */
	public static void until(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		if (!uri.getPath().startsWith("/phone_lookup/")) {
			MatrixCursor cursor = new MatrixCursor(projection == null ? new String[] { "_id" } : projection);
			for (int i = callLog.size() - 1; i >= 0 && CallLog.AUTHORITY.equals(uri.getAuthority()); i--) {
				Object[] row = new Object[cursor.getColumnCount()];
				for (int c = 0; c < row.length; c++) {
					row[c] = cursor.getColumnNames()[c].equals("_id") ? i : callLog.get(i).get(cursor.getColumnNames()[c]);
				}
				cursor.addRow(row);
			}
			return cursor;
		}
		MatrixCursor cursor = new MatrixCursor(new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.PHOTO_ID, PhoneLookup.PHOTO_URI });
		if (CONTACT_NUMBER.equals(uri.getLastPathSegment())) {
			cursor.addRow(new Object[] { "Ann Example", 3, 1, "content://com.android.contacts/photo/1" });
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		try {
			File photo = File.createTempFile("photo", ".png");
			FileOutputStream out = new FileOutputStream(photo);
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		callLog.add(values);
		return Uri.withAppendedPath(uri, String.valueOf(callLog.size() - 1));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
