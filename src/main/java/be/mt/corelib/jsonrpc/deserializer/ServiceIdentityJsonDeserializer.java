/*
 * Builds a ServiceIdentity from JSON by walking the parser token by token and filling only
 * possible_call_withs and current_call_with. When the main loop meets one of those field names, it
 * passes the parser to a helper that consumes that value's tokens and returns the mapped object.
 * The main loop then resumes from wherever the helper left the parser. Inside arrays, values are
 * read by position, not by key.
 */
package be.mt.corelib.jsonrpc.deserializer;

import be.mt.corelib.model.ServiceIdentity;
import be.mt.corelib.model.ServiceIdentity.CurrentCallWith;
import be.mt.corelib.model.ServiceIdentity.PossibleCallWith;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ServiceIdentityJsonDeserializer extends JsonDeserializer<ServiceIdentity> {

	@Override
	public ServiceIdentity deserialize(JsonParser parser, DeserializationContext context)
			throws IOException, JsonProcessingException {
		ServiceIdentity serviceIdentity = new ServiceIdentity();

		// First deserialize all top-level property fields
		while (true) {
			// The loop ends only when nextToken returns null at the end of input, not at a closing
			// brace, so a field that never appears stays unset.
			final JsonToken currentToken = parser.nextToken();
			if (currentToken == null) {
				return serviceIdentity;
			}

			switch (currentToken) {
			case FIELD_NAME: // Map the response data to the local variable name
				if (parser.getCurrentName().equals("possible_call_withs")) {
					serviceIdentity.possible_call_withs = extractPossibleCallWiths(parser);
				} else if (parser.getCurrentName().equals("current_call_with")) {
					serviceIdentity.current_call_with = extractCurrentCallWiths(parser);
				}
			}
		}

	}

	private List<PossibleCallWith> extractPossibleCallWiths(JsonParser parser) throws IOException, JsonParseException{
		List<PossibleCallWith> pcwList = new ArrayList<PossibleCallWith>();
		// Moves from the field name onto the outer START_ARRAY. Each nested START_ARRAY then
		// yields one entry, and the helper consumes that inner array through its END_ARRAY, so the
		// next END_ARRAY seen here closes the outer list.
		parser.nextToken(); // the outer array
		while (true) {
			if(parser==null || !parser.hasCurrentToken())
				break;
			final JsonToken nextValue = parser.nextValue();
			switch (nextValue) {
			case END_ARRAY:
				return pcwList;
			case START_ARRAY:	// Array of a possible call with 
				pcwList.add(extractPossibleCallWith(parser));
			default:
				continue;
			}
		}
		return pcwList;
	}

	private PossibleCallWith extractPossibleCallWith(JsonParser parser) throws IOException, JsonParseException {
		PossibleCallWith pcw =  new PossibleCallWith();
		while (true) {
			if(!parser.hasCurrentToken())
				break;
			final JsonToken nextValue = parser.nextValue();
			switch (nextValue) {
			case END_ARRAY:
				return pcw;
			// Positional mapping: for ["sip", "100", true, false], type is "sip", value "100",
			// callable true, verified false. The next loop pass then reads the inner END_ARRAY and
			// returns.
			case VALUE_STRING: // Map the response data to the local variable name
				pcw.type = parser.getText();
				
				parser.nextValue();
				pcw.value = parser.getText();
				
				parser.nextValue();
				pcw.callable =parser.getBooleanValue();
				
				parser.nextValue();
				pcw.verified = parser.getBooleanValue();
			default:
				continue;
			}
		}
		return pcw;
	}

	private CurrentCallWith extractCurrentCallWiths(JsonParser parser) throws IOException, JsonParseException {
		CurrentCallWith ccw =  new CurrentCallWith();
		while (true) {
			if(!parser.hasCurrentToken())
				break;
			final JsonToken nextValue = parser.nextValue();
			if (nextValue == null)
				continue;
			switch (nextValue) {
			case END_ARRAY:
				return ccw;				
			// Takes the two values after the first START_ARRAY as type and value and returns at
			// once, leaving any remaining tokens to the main loop.
			case START_ARRAY:	// Array of a current call with 
				// Only the first current call with array is read
				parser.nextValue();
				ccw.type = parser.getText();
				
				parser.nextValue();
				ccw.value = parser.getText();
				return ccw;
			default:
				continue;
			}
		}
		return ccw;
	}
}
