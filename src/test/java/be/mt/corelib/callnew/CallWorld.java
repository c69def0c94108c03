/*
 * A JUnit rule, through Screens, that prepares the app's phone before each test and undoes it
 * after. before signs in, clears sticky bus events and the shared callLog, and registers Phone
 * under both the call log and the contacts authorities. after stops any current call before
 * Screens closes the opened screens. Phone answers lookups from one fixed contact and every other
 * query from callLog, which its insert fills. Tests call setMobileDataOnly and stopCaptiveCheck
 * between setup and their asserts.
 */
package be.mt.corelib.callnew;

import static org.robolectric.Shadows.shadowOf;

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

import com.jalvador.smartcall.Screens;
import com.jalvador.smartcall.call.SignedIn;

import de.greenrobot.event.EventBus;

import net.hockeyapp.android.internal.ExceptionHandler;

import standin.backend.Peers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What a phone gives the calls, set up before each test and ended after it: SignedIn's account, Wi-Fi, SIM and phone
 * app, the contacts and call log providers, and the stand-in's servers for the captive-portal check; the call screens
 * the test opened are closed.
 */
public class CallWorld extends Screens {

	public static final String CONTACT_NUMBER = "+442071234567";
	/**
	 * Static, so every Phone instance and the tests share it. insert appends to it, query reads it
	 * newest first, and before empties it so rows never carry over between tests. A row's index
	 * doubles as its _id.
	 */
	public static final List<ContentValues> callLog = new ArrayList<ContentValues>();

	@Override
	protected void before() throws Exception {
		SignedIn.signIn();
		// Sticky events left by an earlier test would otherwise reach any subscriber that
		// registers in this one at once.
		EventBus.getDefault().removeAllStickyEvents();
		ExceptionHandler.setFilesPath(RuntimeEnvironment.getApplication().getFilesDir());
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		callLog.clear();
		// One provider class serves both authorities, and query tells them apart by path and
		// authority.
		Robolectric.setupContentProvider(Phone.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(Phone.class, "com.android.contacts");
	}

	/** Ends the current call, so that none of its SIP events reaches a later test. */
	@Override
	protected void after() {
		try {
			Call call = App.CallManager.getCurrentCall();
			if (call != null) {
				call.stop();
			}
		} catch (Exception e) {
			// A failure to stop the call becomes a test failure, while finally still closes the
			// screens.
			throw new AssertionError(e);
		} finally {
			super.after();
		}
	}

	/** The stand-in's SIP, STUN and captive-check servers (the next test's sign-in starts them again). */
	public static void stopCaptiveCheck() {
		Peers.stop();
	}

	public static void setMobileDataOnly() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the active network a connected mobile one, so a network-type check finds no Wi-Fi.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The contacts and call log providers: one contact with a photo, and the calls the app logged. */
	public static class Phone extends ContentProvider {

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Any path outside phone_lookup counts as a list query. For the contacts authority the
			// loop condition fails at once, so the result is an empty cursor with the requested
			// columns.
			if (!uri.getPath().startsWith("/phone_lookup/")) {
				// With no projection the cursor has only _id, so each row carries just its index.
				MatrixCursor cursor = new MatrixCursor(projection == null ? new String[] { "_id" } : projection);
				// Walks callLog from the end, so the latest insert comes first: with three entries
				// the _id values come out 2, 1, 0.
				for (int i = callLog.size() - 1; i >= 0 && CallLog.AUTHORITY.equals(uri.getAuthority()); i--) {
					Object[] row = new Object[cursor.getColumnCount()];
					for (int c = 0; c < row.length; c++) {
						// A column missing from the stored values gives null, because
						// ContentValues.get returns null for an absent key.
						row[c] = cursor.getColumnNames()[c].equals("_id") ? i : callLog.get(i).get(cursor.getColumnNames()[c]);
					}
					cursor.addRow(row);
				}
				return cursor;
			}
			MatrixCursor cursor = new MatrixCursor(new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.PHOTO_ID, PhoneLookup.PHOTO_URI });
			// Only the exact CONTACT_NUMBER as the last path segment finds the contact. Any other
			// string, even the same number written another way, gets an empty cursor.
			if (CONTACT_NUMBER.equals(uri.getLastPathSegment())) {
				cursor.addRow(new Object[] { "Ann Example", 3, 1, "content://com.android.contacts/photo/1" });
			}
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) {
			try {
				// Every call writes a new 8 by 8 PNG to a new temp file and opens it read-only, so
				// every photo URI yields the same image.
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
			// Returns the uri with the new entry's index appended, which is the same value query
			// later reports as _id.
			return Uri.withAppendedPath(uri, String.valueOf(callLog.size() - 1));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Nothing is ever deleted or updated, and both methods report zero rows affected.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
