package by.telvavan.udfl.shared.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One schema error: the keyword that failed, the location (domain) and field (instance) it failed
 * at, its message and the schema's description of the field.
 */
@Data
@NoArgsConstructor
public class JsonValidationError {
	private String keyword;
	private String domain;
	private String instance;
	private String message;
	private String description;

	public JsonValidationError(String message) {
		this.message = message;
	}
}
