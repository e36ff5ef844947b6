package dev.lorvilor.settlement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parses comma separated cost lists for settlements. A string that does not match the format
 * gives an empty result.
 */
public final class SettlementCosts {

	/**
	 * Digit groups separated by commas, nothing else (so "3,abc" and "3;5" both fail). At most
	 * nine digits per number, so {@link Long#parseLong} can never overflow.
	 */
	private static final Pattern LIST = Pattern.compile("\\s*\\d{1,9}\\s*(,\\s*\\d{1,9}\\s*)*");

	private SettlementCosts() {
	}

	/**
	 * True when the value is a string in the list format with at least one number.
	 */
	public static boolean valid(Object value) {
		// Null and non-String values are never valid.
		return value instanceof String s && LIST.matcher(s).matches();
	}

	/**
	 * All numbers of a valid list, or an empty list when the value is not valid.
	 */
	public static List<Long> parse(String value) {
		List<Long> result = new ArrayList<>();
		if (!valid(value)) {
			return result;
		}
		// The pattern guarantees each comma-separated part is digits with optional spaces, which
		// trim removes. For example " 3, 5" gives [3, 5].
		for (String part : value.split(",")) {
			result.add(Long.parseLong(part.trim()));
		}
		return result;
	}
}
