/*
 * Checks that CallSummary reads the serving cell id and location area code from the
 * TelephonyManager, and that it gives -1 when no cell location is set.
 */
package be.mt.corelib.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallSummaryTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void storesServingGsmCell() {
		GsmCellLocation cell = new GsmCellLocation();
		// LAC and CID get different values, so a swap between the two getters would fail the
		// asserts.
		cell.setLacAndCid(1201, 30411);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);

		CallSummary summary = new CallSummary();
		summary.setCellId(context);
		summary.setLocationAreaCode(context);

		assertEquals(30411, summary.getCellId());
		assertEquals(1201, summary.getLocationAreaCode());
	}

	@Test
	public void unknownCellIsMinusOne() {
		CallSummary summary = new CallSummary();
		// This test sets no cell location, so the expected cell id is -1.
		summary.setCellId(context);
		assertEquals(-1, summary.getCellId());
	}
}
