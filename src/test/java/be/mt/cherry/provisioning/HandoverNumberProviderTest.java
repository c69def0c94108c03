/*
 * Robolectric tests for the handover-number content provider, driven only through the
 * ContentResolver. They cover insert, the item MIME type, update and delete by row URI, and
 * filtering by country code through an mcc path. They also check which columns are returned, that
 * a cursor stays readable after a later insert, and that bad input is rejected.
 */
package be.mt.cherry.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HandoverNumberProviderTest {

	@Test
	public void rowsByIdAndByCountryCode() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri numbers = HandoverNumbers.getContentUri(RuntimeEnvironment.getApplication());
		// The returned row URI addresses this row alone and is reused below for getType, update
		// and delete.
		Uri brussels = resolver.insert(numbers, values(206, "+3221234567"));
		resolver.insert(numbers, values(234, "+442071234567"));
		assertEquals("vnd.android.cursor.item/vnd.be.mt.cherry.handovernumber", resolver.getType(brussels));

		ContentValues moved = new ContentValues();
		moved.put("number", "+3227654321");
		// Updating through the row URI changes exactly one row.
		assertEquals(1, resolver.update(brussels, moved, null, null));
		// The mcc/206 path selects only the Belgian row and leaves out the 234 one, so exactly one
		// row comes back.
		Cursor belgian = resolver.query(Uri.withAppendedPath(numbers, "mcc/206"), null, null, null, null);
		assertEquals(1, belgian.getCount());
		belgian.moveToFirst();
		assertEquals("+3227654321", belgian.getString(belgian.getColumnIndex("number")));
		// The weight is kept but never served.
		assertEquals(-1, belgian.getColumnIndex("weight"));
		belgian.close();

		// After the delete only the 234 row is left.
		assertEquals(1, resolver.delete(brussels, null, null));
		Cursor all = resolver.query(numbers, null, null, null, null);
		assertEquals(1, all.getCount());
		all.close();
	}

	@Test
	public void aCursorHeldWhileRowsChangeCanStillBeRead() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri numbers = HandoverNumbers.getContentUri(RuntimeEnvironment.getApplication());
		resolver.insert(numbers, values(206, "+3221234567"));
		// The cursor is opened before the second insert and must still yield the first row
		// afterwards.
		Cursor held = resolver.query(numbers, null, null, null, null);
		resolver.insert(numbers, values(234, "+442071234567"));
		held.moveToFirst();
		assertEquals("+3221234567", held.getString(held.getColumnIndex("number")));
		held.close();
	}

	@Test
	public void aNumberNeedsCountryCodeWeightAndNumber() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri numbers = HandoverNumbers.getContentUri(RuntimeEnvironment.getApplication());
		// values() always sets weight, so removing it shows that an incomplete row fails with
		// SQLException.
		ContentValues noWeight = values(206, "+3221234567");
		noWeight.remove("weight");
		try {
			resolver.insert(numbers, noWeight);
			fail();
		} catch (SQLException expected) {
		}
		try {
			// A path the provider does not know is rejected with IllegalArgumentException.
			resolver.query(Uri.withAppendedPath(numbers, "other"), null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// Neither failed call left a row behind.
		Cursor all = resolver.query(numbers, null, null, null, null);
		assertFalse(all.moveToFirst());
		all.close();
	}

	/**
	 * Builds a complete row. Weight is fixed at 1 because no test reads it back.
	 */
	private static ContentValues values(int mcc, String number) {
		ContentValues values = new ContentValues();
		values.put("mcc", mcc);
		values.put("weight", 1);
		values.put("number", number);
		return values;
	}
}
