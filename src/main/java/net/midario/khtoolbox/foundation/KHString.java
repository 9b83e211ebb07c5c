package net.midario.khtoolbox.foundation;

import android.text.Html;

import java.security.SecureRandom;

/**
 * String helpers.
 */
public class KHString {

	private static final String RANDOM_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Letters and digits only, so the result is safe in file names and header values.
	 */
	public static String getRandomString(int length) {
		// A negative length throws here; zero gives "".
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// nextInt(62) makes each of the 62 characters equally likely.
			builder.append(RANDOM_CHARACTERS.charAt(RANDOM.nextInt(RANDOM_CHARACTERS.length())));
		}
		return builder.toString();
	}

	/**
	 * The text of an HTML fragment, tags removed and entities resolved.
	 */
	public static String NoHTML(String html) {
		// Null stays null; the trim drops the whitespace that block tags leave at the ends.
		return html == null ? null : Html.fromHtml(html).toString().trim();
	}
}
