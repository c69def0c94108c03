/*
 * Chooses a handover number for the country of the mobile network the phone is registered on. The
 * constructor looks up the telephony service once. Each lookup takes the first three characters of
 * the network operator code, asks the handover numbers provider for the rows of that country, and
 * reads the first row.
 */
package be.mt.cherry;

import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import be.mt.cherry.provisioning.HandoverNumbers;

/**
 * Picks numbers by the country of the mobile network the phone is on.
 */
public class CherryLocationManager {

	private final TelephonyManager mTelephonyManager;

	public CherryLocationManager(Context context) {
		mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The heaviest handover number stored for the network's mobile country code (the first three
	 * digits of the operator), or null when there is none.
	 */
	public String getHandoverNumberToGSM(Context context) {
		String operator = mTelephonyManager.getNetworkOperator();
		// Codes shorter than three characters, including an empty one, return null before
		// substring could throw.
		if (operator == null || operator.length() < 3) {
			return null;
		}
		Cursor cursor = context.getContentResolver().query(HandoverNumbers.getContentUri(context),
				new String[] { "number" }, "mcc = ?", new String[] { operator.substring(0, 3) }, "weight DESC");
		if (cursor == null) {
			return null;
		}
		try {
			// Rows come sorted by weight descending, so the first row is the heaviest; an empty
			// result gives null.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
