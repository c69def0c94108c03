/*
 * Checks that SipCode keeps its numeric code and maps it to its standard reason phrase, with
 * "Unknown" for a code it has no phrase for.
 */
package com.bw.sip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipCodeTest {

	@Test
	public void reasonPhraseFollowsRfc3261() {
		assertEquals("Busy Here", new SipCode(486).getMessage());
		assertEquals("Decline", new SipCode(603).getMessage());
	}

	@Test
	public void codeOutsideRfc3261IsUnknown() {
		SipCode code = new SipCode(518);
		assertEquals(518, code.getCode());
		assertEquals("Unknown", code.getMessage());
	}
}
