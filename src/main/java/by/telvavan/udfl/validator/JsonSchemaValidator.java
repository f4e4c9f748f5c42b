/*
 * Validates a JSON text against either a default schema or a schema passed as text, and returns
 * the problems as a list.
 */
package by.telvavan.udfl.validator;

import by.telvavan.udfl.shared.model.JsonValidationError;

import java.util.List;

public interface JsonSchemaValidator {
    List<JsonValidationError> validateJson(String json);

    List<JsonValidationError> validateJson(String json, String schema);
}
