package by.telvavan.udfl.shared.utils;

import java.util.Arrays;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class CommonUtils {

	private CommonUtils() {
	}

	/**
	 * Joins the parts that are neither null nor empty; for no such part the result is empty.
	 */
	public static String joinNonEmpty(String separator, String... parts) {
		return join(separator, StringUtils::isNotEmpty, parts);
	}

	/**
	 * Joins the parts that are neither null nor whitespace only.
	 */
	public static String joinNonBlank(String separator, String... parts) {
		return join(separator, StringUtils::isNotBlank, parts);
	}

	private static String join(String separator, Predicate<String> filter, String... parts) {
		return Arrays.stream(parts).filter(filter).collect(Collectors.joining(separator));
	}
}
