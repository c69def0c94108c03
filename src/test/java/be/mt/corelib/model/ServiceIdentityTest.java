package be.mt.corelib.model;

import static org.junit.Assert.assertEquals;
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
		assertTrue(possible.callable && !possible.verified);
		assertEquals("+3212345678", identity.getCurrentIdentity().value);
	}
}
