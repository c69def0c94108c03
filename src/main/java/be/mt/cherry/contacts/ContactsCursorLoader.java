/*
 * Loads address-book phone rows sorted by localized display name. The rows are narrowed in SQL by
 * favourites and a text filter. For FILTER_CHERRY they are narrowed again after loading, to the
 * numbers the server reports as service users. The constructor builds the selection and its
 * arguments once, so a new filter needs a new loader.
 */
package be.mt.cherry.contacts;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.util.DebugLog;

import com.bw.sip.NumberUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads the phone numbers of the address book by name, one row per number. A filter keeps the
 * rows whose name or number contains it.
 */
public class ContactsCursorLoader extends CursorLoader {

	public enum ContactFilterType {
		FILTER_ALL,
		/** Starred contacts only. */
		FILTER_FAVOURITES,
		/** Numbers the server knows as users of the service. */
		FILTER_CHERRY
	}

	static final String[] PROJECTION = { Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE,
			Phone.LABEL };

	private final ContactFilterType mFilterType;

	public ContactsCursorLoader(Context context, ContactFilterType filterType, String filter) {
		super(context, Phone.CONTENT_URI, PROJECTION, getSelection(filterType, filter), getSelectionArgs(filter),
				Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		mFilterType = filterType;
	}

	private static String getSelection(ContactFilterType filterType, String filter) {
		// For example, favourites with filter "an" give the starred test AND the LIKE pair, with
		// "%an%" as both arguments; all contacts with an empty filter give no selection at all.
		String selection = filterType == ContactFilterType.FILTER_FAVOURITES ? Phone.STARRED + " = 1" : null;
		if (!TextUtils.isEmpty(filter)) {
			String match = "(" + Phone.DISPLAY_NAME + " LIKE ? OR " + Phone.NUMBER + " LIKE ?)";
			selection = selection == null ? match : selection + " AND " + match;
		}
		return selection;
	}

	private static String[] getSelectionArgs(String filter) {
		return TextUtils.isEmpty(filter) ? null : new String[] { "%" + filter + "%", "%" + filter + "%" };
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = super.loadInBackground();
		if (mFilterType == ContactFilterType.FILTER_CHERRY && cursor != null) {
			cursor = keepServiceUsers(cursor);
		}
		return cursor;
	}

	/**
	 * Asks the server which of the numbers belong to its users and keeps only those rows.
	 */
	private Cursor keepServiceUsers(Cursor contacts) {
		int numberColumn = contacts.getColumnIndex(Phone.NUMBER);
		String[][] numbers = new String[contacts.getCount()][];
		// A fresh cursor starts before the first row, so moveToNext visits every row and
		// getPosition indexes numbers from 0.
		while (contacts.moveToNext()) {
			numbers[contacts.getPosition()] = new String[] { "TEL",
					NumberUtils.normalizeNumber(contacts.getString(numberColumn), getContext()) };
		}
		Set<String> users = new HashSet<String>();
		try {
			for (CherryContact user : BaseApplication.App.GlobalManager.getCherryUsers(numbers)) {
				users.add(user.getPhoneNumber());
			}
		} catch (IOException e) {
			DebugLog.e("Could not look up the service's users", e);
		}
		// When the lookup failed, users is empty and the result has no rows.
		MatrixCursor result = new MatrixCursor(PROJECTION);
		// Rewinds to before the first row so the second pass sees every row again, matching on the
		// number normalized in the first pass.
		contacts.moveToPosition(-1);
		while (contacts.moveToNext()) {
			if (users.contains(numbers[contacts.getPosition()][1])) {
				Object[] row = new Object[PROJECTION.length];
				for (int i = 0; i < row.length; i++) {
					// Every column is copied as a string into the in-memory cursor, in PROJECTION
					// order.
					row[i] = contacts.getString(contacts.getColumnIndex(PROJECTION[i]));
				}
				result.addRow(row);
			}
		}
		// The source cursor is closed here because only the copy is returned.
		contacts.close();
		return result;
	}
}
