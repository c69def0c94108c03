package be.mt.corelib.callnew;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CallLog;
import android.provider.ContactsContract.PhoneLookup;

import be.mt.corelib.application.BaseApplication.App;

import com.jalvador.smartcall.call.SignedIn;

import de.greenrobot.event.EventBus;

import net.hockeyapp.android.internal.ExceptionHandler;

import standin.backend.Peers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What a phone gives the calls: SignedIn's account, Wi-Fi, SIM and phone app, the contacts and call log providers, and
 * the stand-in's servers for the captive-portal check.
 */
public class CallWorld extends ContentProvider {

	public static final String CONTACT_NUMBER = "+442071234567";
	/** The phone app SignedIn provides. */
	public static final ComponentName GSM_DIALER = new ComponentName("com.android.phone", "com.android.phone.OutgoingCallBroadcaster");
	public static final List<ContentValues> callLog = new ArrayList<ContentValues>();

	public static void setUp() throws Exception {
		SignedIn.signIn();
		Peers.start();
		EventBus.getDefault().removeAllStickyEvents();
		ExceptionHandler.setFilesPath(RuntimeEnvironment.getApplication().getFilesDir());
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		callLog.clear();
		Robolectric.setupContentProvider(CallWorld.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(CallWorld.class, "com.android.contacts");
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

	/** The stand-in's SIP, STUN and captive-check servers. */
	public static void stopCaptiveCheck() {
		Peers.stop();
	}

	public static void setMobileDataOnly() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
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
