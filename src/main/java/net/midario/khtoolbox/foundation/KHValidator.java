package net.midario.khtoolbox.foundation;

import java.util.regex.Pattern;

/**
 * Input checks for forms.
 */
public class KHValidator {

	private static final Pattern SIMPLE_EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s.]{2,}$");
	/** An optional leading 1, then a NANP number: area code and exchange start with 2-9. */
	private static final Pattern NORTH_AMERICAN_PHONE = Pattern.compile("^(?:\\+?1[\\s.-]?)?\\(?([2-9]\\d{2})\\)?[\\s.-]?([2-9]\\d{2})[\\s.-]?(\\d{4})$");

	/**
	 * Something@something.tld, no spaces.
	 */
	public static boolean isValidEmailAddressSimple(String email) {
		// Spaces at the ends are trimmed before matching.
		return email != null && SIMPLE_EMAIL.matcher(email.trim()).matches();
	}

	/**
	 * Ten digits of a North American number, as typed or formatted: "(555) 234-5678",
	 * "555-234-5678", "1 555-234-5678".
	 */
	public static boolean isValidNorthAmericanPhoneNumber(String phone) {
		return phone != null && NORTH_AMERICAN_PHONE.matcher(phone.trim()).matches();
	}
}
