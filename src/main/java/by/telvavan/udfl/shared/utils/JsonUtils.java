/*
 * Parses JSON text into a Jackson tree through one shared mapper; a parse failure becomes an
 * unchecked exception in readOrThrow and null in read.
 */
package by.telvavan.udfl.shared.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

public final class JsonUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonUtils() {
	}

	/**
	 * Returns null for text that is not JSON.
	 */
	public static JsonNode read(String json) {
		try {
			// Only the UncheckedIOException that readOrThrow wraps around a parse failure turns
			// into null; any other runtime exception still propagates.
			return readOrThrow(json);
		} catch (UncheckedIOException e) {
			return null;
		}
	}

	public static JsonNode readOrThrow(String json) {
		try {
			return MAPPER.readTree(json);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}
}
