/*
 * Validates a document against a schema with the dev.harrel json-schema library and turns each
 * error it reports into a JsonValidationError, giving an empty list when the document passes.
 */
package by.telvavan.udfl.shared.validator;

import by.telvavan.udfl.shared.model.JsonValidationError;

import dev.harrel.jsonschema.Validator;
import dev.harrel.jsonschema.ValidatorFactory;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The dialect follows the schema's "$schema"; a failed result is handed to
 * toJsonValidationErrors, which subclasses override to build their own messages.
 */
public class JsonValidatorImpl implements JsonValidator {

	@Override
	public List<JsonValidationError> validate(String schema, String json) {
		// A new factory is built on each call, so calls share no validator state.
		Validator.Result result = new ValidatorFactory().validate(schema, json);
		return result.isValid() ? Collections.emptyList() : toJsonValidationErrors(result, schema, json);
	}

	protected List<JsonValidationError> toJsonValidationErrors(Validator.Result result, String schema, String json) {
		return result.getErrors().stream().map(error -> {
			// The base mapping fills only the message, keyword and location; instance and
			// description stay null here.
			JsonValidationError validationError = new JsonValidationError(error.getError());
			validationError.setKeyword(error.getKeyword());
			// The location of the failing value goes into domain, not into instance.
			validationError.setDomain(error.getInstanceLocation());
			return validationError;
		}).collect(Collectors.toList());
	}
}
