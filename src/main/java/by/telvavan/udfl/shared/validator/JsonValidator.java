package by.telvavan.udfl.shared.validator;

import by.telvavan.udfl.shared.model.JsonValidationError;

import java.util.List;

/**
 * Validates a JSON document against a JSON schema; an empty list means the document is valid.
 */
public interface JsonValidator {
	List<JsonValidationError> validate(String schema, String json);
}
