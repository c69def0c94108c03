/*
 * Three entry points over a fresh, lenient ObjectMapper that differ only in how a failure reaches
 * the caller: as null, as a JSONException, or as an empty list.
 */
package be.mt.corelib.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Reads JSON-RPC reply text into models. A new mapper is used per call.
 */
public class JacksonUtils {

	private static ObjectMapper newMapper() {
		// Unknown JSON fields are ignored, so extra fields in a reply do not fail the read.
		return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * Returns null when the text is not a valid T.
	 */
	public static <T> T toObject(String json, Class<T> type) {
		try {
			return newMapper().readValue(json, type);
		} catch (IOException e) {
			DebugLog.e("Cannot read " + type.getSimpleName(), e);
			return null;
		}
	}

	public static <T> List<T> toList(String json, Class<T> type) throws JSONException {
		ObjectMapper mapper = newMapper();
		try {
			List<T> list = mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(List.class, type));
			// The JSON literal null reads as a null list, which is replaced here by an empty one.
			return list != null ? list : new ArrayList<T>();
		} catch (IOException e) {
			// Only the message of the Jackson error survives; e.g. the text "{" becomes a
			// JSONException instead of a list.
			throw new JSONException("Cannot read list of " + type.getSimpleName() + ": " + e.getMessage());
		}
	}

	/**
	 * Returns an empty list when the text is not a valid list.
	 */
	public static <T> List<T> toList(String json, TypeReference<List<T>> type) {
		try {
			List<T> list = newMapper().readValue(json, type);
			return list != null ? list : new ArrayList<T>();
		} catch (IOException e) {
			DebugLog.e("Cannot read list", e);
			// To the caller, a failure looks the same as an empty array.
			return new ArrayList<T>();
		}
	}
}
