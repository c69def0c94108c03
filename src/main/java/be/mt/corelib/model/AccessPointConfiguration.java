/*
 * An ORMLite row per access point BSSID, holding the chosen RTP port and the time it was last
 * tested; needsRetest reports when a day has passed since that test.
 */
package be.mt.corelib.model;

import android.text.format.DateUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Settings found by testing one Wi-Fi access point.
 */
@DatabaseTable
public class AccessPointConfiguration {

	private static final long RETEST_INTERVAL = DateUtils.DAY_IN_MILLIS;

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public String bssid;
	/**
	 * 0 means none chosen.
	 */
	@DatabaseField
	public int preferredRtpPort;
	/**
	 * When the access point was last tested (ms), 0 if never.
	 */
	@DatabaseField
	public long lastTestTimestamp;

	public boolean needsRetest() {
		// With lastTestTimestamp 0, the difference is the whole current epoch time, so an access
		// point that was never tested always needs a test.
		return System.currentTimeMillis() - lastTestTimestamp >= RETEST_INTERVAL;
	}
}
