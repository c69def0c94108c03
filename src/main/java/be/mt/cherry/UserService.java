/*
 * Resolves a phone number to the first matching contact through the contacts provider's phone
 * lookup filter. When nothing matches, it returns an empty UserInfo.
 */
package be.mt.cherry;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

/**
 * Looks up phone contacts. Queries the contacts provider: run it off the UI thread.
 */
public class UserService {

	private static final String[] PROJECTION = { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE };

	/**
	 * Never null; id stays -1 when no contact has the number.
	 */
	public static UserInfo getUserWithNumber(Context context, String number) {
		UserInfo info = new UserInfo();
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The column indices follow PROJECTION's order (id, display name, number type),
				// and only the first match is read.
				info.id = cursor.getLong(0);
				info.name = cursor.getString(1);
				info.numberType = cursor.getInt(2);
			}
			cursor.close();
		}
		return info;
	}
}
