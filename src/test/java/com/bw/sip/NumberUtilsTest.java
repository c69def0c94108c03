/*
 * Checks NumberUtils with a "be" SIM country. It covers normalizing numbers, treating numbers with
 * the SIM's country code as local, and deciding whether a number may be called. That last check
 * uses the whitelist and blacklist prefix tables of the cherry.blacklists database.
 */
package com.bw.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import be.mt.cherry.provisioning.DestinationNumbersProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void belgianSim() {
		// Runs before every test, so each one sees "be" as the SIM country.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("be");
	}

	@Test
	public void normalizesToE164WithSimCountry() {
		// The national number gains the +32 code and loses its spaces and its leading zero, while
		// the four-digit 1234 comes back unchanged.
		assertEquals("+32470123456", NumberUtils.normalizeNumber("0470 12 34 56", context));
		assertEquals("1234", NumberUtils.normalizeNumber("1234", context));
	}

	@Test
	public void localMeansSimCountryCode() {
		assertTrue(NumberUtils.isLocalNumber("+32470123456", context));
		assertFalse(NumberUtils.isLocalNumber("+33612345678", context));
		// A null number counts as not local, and no exception is thrown.
		assertFalse(NumberUtils.isLocalNumber(null, context));
	}

	@Test
	public void legalWhenWhitelistedAndNotBlacklisted() {
		storePrefixes("numbers_whitelist", "32");
		storePrefixes("numbers_blacklist", "3290");
		// The plus-prefixed number matches whitelist prefix 32 but not blacklist 3290. 3290123456
		// matches both, and the blacklist wins. 33612345678 matches no whitelist prefix.
		assertTrue(NumberUtils.isNumberLegalToCall(context, "+32470123456"));
		assertFalse(NumberUtils.isNumberLegalToCall(context, "3290123456"));
		assertFalse(NumberUtils.isNumberLegalToCall(context, "33612345678"));
	}

	@Test
	public void emptyWhitelistBlocksEverything() {
		// With no prefixes stored, even a number starting with 32 is refused.
		assertFalse(NumberUtils.isNumberLegalToCall(context, "32470123456"));
	}

	private void storePrefixes(String table, String prefix) {
		// Must run before the insert below, because without the tables db.insert stores nothing.
		new DestinationNumbersProvider(context).getWhiteList(); // creates the tables
		// Writes straight into the database file by its name, without going through the provider's
		// methods.
		SQLiteDatabase db = context.openOrCreateDatabase("cherry.blacklists", Context.MODE_PRIVATE, null);
		ContentValues values = new ContentValues();
		values.put("number", prefix);
		db.insert(table, null, values);
		db.close();
	}
}
