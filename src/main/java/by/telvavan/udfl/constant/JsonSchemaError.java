package by.telvavan.udfl.constant;

import java.util.Arrays;
import java.util.Optional;

/**
 * The schema keywords whose errors are reported. In a template the keyword's own name is replaced
 * by its value from the schema and the word "field" by the field's name.
 */
public enum JsonSchemaError {

	REQUIRED("required", "Отсутствует обязательное поле field"),
	TYPE("type", "Поле field должно иметь тип type"),
	MAX_LENGTH("maxLength", "Длина поля field превышает maxLength символов"),
	MINIMUM("minimum", "Значение поля field меньше minimum"),
	MAXIMUM("maximum", "Значение поля field больше maximum");

	private final String keyword;
	private final String text;

	JsonSchemaError(String keyword, String text) {
		this.keyword = keyword;
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public static Optional<JsonSchemaError> getByKeyword(String keyword) {
		return Arrays.stream(values()).filter(error -> error.keyword.equals(keyword)).findFirst();
	}

	public static boolean containsKeyword(String keyword) {
		return getByKeyword(keyword).isPresent();
	}

	/**
	 * True for a keyword whose error names missing fields rather than a failing value.
	 */
	public static boolean isAnyRequired(String keyword) {
		return REQUIRED.keyword.equals(keyword);
	}
}
