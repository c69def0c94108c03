/*
 * Both getters read the current cell location and keep it only when it is a GsmCellLocation; each
 * call queries again, so a cid and a lac may come from different readings.
 */
package be.mt.corelib.util;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

/**
 * GSM cell data of the serving cell.
 */
public class TelephonyUtil {

	/**
	 * The GSM cell id, or -1 when unknown or not on GSM.
	 */
	public static int getCid(Context context) {
		GsmCellLocation location = getGsmCellLocation(context);
		return (location == null) ? -1 : location.getCid();
	}

	/**
	 * The GSM location area code, or -1 when unknown or not on GSM.
	 */
	public static int getLac(Context context) {
		GsmCellLocation location = getGsmCellLocation(context);
		return (location == null) ? -1 : location.getLac();
	}

	private static GsmCellLocation getGsmCellLocation(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		CellLocation location = tm.getCellLocation();
		// A null location or a CDMA one fails instanceof, so callers get -1.
		return (location instanceof GsmCellLocation) ? (GsmCellLocation) location : null;
	}
}
