/*
 * The identities an account can call with and the one in use, read by
 * ServiceIdentityJsonDeserializer instead of Jackson's field mapping.
 */
package be.mt.corelib.model;

import be.mt.corelib.jsonrpc.deserializer.ServiceIdentityJsonDeserializer;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize(using = ServiceIdentityJsonDeserializer.class)
public class ServiceIdentity {

	public List<PossibleCallWith> possible_call_withs;
	public CurrentCallWith current_call_with;

	/**
	 * The identity calls are made with, or null when the server named none.
	 */
	public Identity getCurrentIdentity() {
		if (current_call_with == null) {
			return null;
		}
		// Returns a new Identity on each call, holding only the type and the value.
		return new Identity(current_call_with.type, current_call_with.value);
	}

	public static class PossibleCallWith {
		public String type;
		public String value;
		public boolean callable;
		public boolean verified;
	}

	public static class CurrentCallWith {
		public String type;
		public String value;
	}
}
