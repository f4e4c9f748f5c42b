/*
 * Lists the allowed -m values; control maps an exact, case-sensitive string to its constant or
 * throws IllegalArgumentException, null included.
 */
package by.telvavan.udfl.model;

import java.util.Arrays;

public enum MethodElement {

	STATUS("status"), SEND("send"), VALID("valid");

	private final String value;

	MethodElement(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	public static MethodElement control(String value) {
		return Arrays.stream(values()).filter(element -> element.value.equals(value)).findFirst().orElseThrow(
				() -> new IllegalArgumentException("The argument '" + value + "' doesn't valid for parameter -m!"));
	}

}
