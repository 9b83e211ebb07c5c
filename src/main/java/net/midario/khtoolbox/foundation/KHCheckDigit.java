package net.midario.khtoolbox.foundation;

/**
 * The check digit of card numbers.
 */
public class KHCheckDigit {

	/**
	 * True when the number is all digits and its last digit is the Luhn (mod 10) check digit of
	 * the others.
	 */
	public static boolean ValidNumber(String cardNumber) {
		if (cardNumber == null || cardNumber.isEmpty()) {
			return false;
		}
		int sum = 0;
		boolean doubled = false;
		// Walks from the rightmost digit; every second digit, starting with the one left of the
		// check digit, is doubled.
		for (int i = cardNumber.length() - 1; i >= 0; i--) {
			char c = cardNumber.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
			int digit = c - '0';
			if (doubled) {
				digit *= 2;
				if (digit > 9) {
					// A doubled digit is at most 18; subtracting 9 equals summing its digits, e.g.
					// 7*2 = 14 gives 5.
					digit -= 9;
				}
			}
			sum += digit;
			doubled = !doubled;
		}
		return sum % 10 == 0;
	}
}
