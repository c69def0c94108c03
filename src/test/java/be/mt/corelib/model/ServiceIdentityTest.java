/*
 * Checks how Jackson maps the identities reply onto ServiceIdentity. Each possible_call_withs
 * entry is a JSON array read by position into value, callable and verified. current_call_with is a
 * two-element array read into the current identity.
 */
package be.mt.corelib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

public class ServiceIdentityTest {

	@Test
	public void identitiesReplyIsReadThroughTheGivenDeserializer() throws Exception {
		ServiceIdentity identity = new ObjectMapper().readValue("{\"possible_call_withs\":[[\"TEL\",\"+3212345678\",true,false]],"
				+ "\"current_call_with\":[\"TEL\",\"+3212345678\"]}", ServiceIdentity.class);

		ServiceIdentity.PossibleCallWith possible = identity.possible_call_withs.get(0);
		assertEquals("+3212345678", possible.value);
		// The third array element becomes callable and the fourth verified, so [.., true, false]
		// gives callable and not verified.
		assertTrue(possible.callable && !possible.verified);
		assertEquals("+3212345678", identity.getCurrentIdentity().value);
	}

	@Test
	public void eachReplyGetsItsOwnIdentitiesEvenWithNoPossibleOnes() throws Exception {
		// One mapper reads every reply, so any state left from one reply would show up in the
		// next.
		ObjectMapper mapper = new ObjectMapper();
		ServiceIdentity first = mapper.readValue("{\"possible_call_withs\":[[\"TEL\",\"+3212345678\",true,false]],"
				+ "\"current_call_with\":[\"TEL\",\"+3212345678\"]}", ServiceIdentity.class);
		ServiceIdentity second = mapper.readValue("{\"possible_call_withs\":[[\"TEL\",\"+447700900999\",true,true]]}", ServiceIdentity.class);
		assertEquals("+3212345678", first.possible_call_withs.get(0).value);
		// The second reply has no current_call_with, so its identity is null rather than the first
		// reply's.
		assertNull(second.getCurrentIdentity());

		ServiceIdentity none = mapper.readValue("{\"possible_call_withs\":[],\"current_call_with\":[\"TEL\",\"+3212345678\"]}",
				ServiceIdentity.class);
		// An empty array gives an empty list, and the current identity is still read.
		assertEquals(0, none.possible_call_withs.size());
		assertEquals("+3212345678", none.getCurrentIdentity().value);
	}
}
