package by.telvavan.udfl.shared.utils;

public final class IntegerUtils {

	private IntegerUtils() {
	}

	/**
	 * True when the text is a whole number that fits an int, such as an array index in a JSON
	 * pointer.
	 */
	public static boolean isInteger(String text) {
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
