/*
 * Unit tests that pin the text and number rules of the foundation helpers. They cover decimal text
 * under a comma locale, distance in miles, minute deltas, time-ago texts, the Luhn check, e-mail
 * and phone patterns, and random strings. Every input is a literal or an offset from the current
 * clock, so the tests share no state and can run in any order.
 */
package net.midario.khtoolbox.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Locale;

import org.junit.Test;

public class FoundationTest {

    private static final long MINUTE = 60 * 1000;

    @Test
    public void numbersKeepTheirDigitsRoundHalfUpAndUseAPointInEveryLocale() {
        Locale before = Locale.getDefault();
        // German formatting uses a comma for decimals, so these asserts prove the helpers print a
        // point whatever the default is. The finally block puts the old default back so later
        // tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("3.459", KHMath.getStringFromDouble(3.4594, 3));
            assertEquals("2.00", KHMath.doubleToString(2, 2));
            // 0.125 lies exactly half way, so it must round up to 0.13, while 3.4594 above drops
            // to 3.459.
            assertEquals("0.13", KHMath.doubleToString(0.125, 2));
            assertEquals("12.3", KHMath.getStringFromDouble(12.34, 1));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void distancesAreInStatuteMiles() {
        // Dallas to Oklahoma City: about 190 miles as the crow flies
        double miles = KHMath.distanceBetweenPoints(32.7767, -96.7970, 35.4676, -97.5164);
        assertEquals(190, miles, 5);
        assertEquals(0, KHMath.distanceBetweenPoints(35, -97, 35, -97), 1e-9);
    }

    @Test
    public void minuteDeltasTruncateAndTheLastHourEndsAtSixtyMinutes() {
        long now = System.currentTimeMillis();
        // 59 seconds is less than a whole minute and truncates to 0, and 150 minutes 30 seconds
        // truncates to 150.
        assertEquals(0, KHTime.getMinuteDelta(now - 59 * 1000, now));
        assertEquals(150, KHTime.getMinuteDelta(now - 150 * MINUTE - 30 * 1000, now));
        assertTrue(KHTime.isWithinLastHour(now - 59 * MINUTE));
        // Exactly 60 minutes back already counts as outside, so the end of the hour is exclusive.
        assertFalse(KHTime.isWithinLastHour(now - 60 * MINUTE));
    }

    @Test
    public void timeTexts() {
        long now = System.currentTimeMillis();
        assertEquals("secs ago", KHTime.getTimeAgoString(now - 5000));
        assertEquals("1 minute ago", KHTime.getTimeAgoString(now - MINUTE - 1000));
        assertEquals("37 mins ago", KHTime.getTimeAgoString(now - 37 * MINUTE - 1000));
        // 150 minutes is two and a half hours and shows as 2 hours, so hours are truncated as
        // well.
        assertEquals("2 hours ago", KHTime.getTimeAgoString(now - 150 * MINUTE));
        assertEquals("2:05 PM", KHTime.timeStringFromHoursMinutes(14, 5));
        assertEquals("12:30 AM", KHTime.timeStringFromHoursMinutes(0, 30));
        // The expected text puts the epoch at midnight GMT, so the formatter must print in that
        // zone whatever the JVM's default zone is.
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", KHTime.formattedDateWithFormatter(new Date(0), "EEE, dd MMM yyyy HH:mm:ss zzz"));
    }

    @Test
    public void cardNumbersPassOnlyWithTheirLuhnCheckDigit() {
        assertTrue(KHCheckDigit.ValidNumber("7071000000000000004"));
        // Luhn trace: from the right, the check digit 4 stays and every second digit is doubled.
        // So the 1 becomes 2 and both 7s stay, and 4+2+7+7 is 20, a multiple of 10. A final 5
        // gives 21 and fails.
        assertFalse(KHCheckDigit.ValidNumber("7071000000000000005"));
        assertFalse(KHCheckDigit.ValidNumber("70710000000000000a4"));
        assertFalse(KHCheckDigit.ValidNumber(""));
    }

    @Test
    public void emailAndPhoneValidators() {
        assertTrue(KHValidator.isValidEmailAddressSimple("driver@example.com"));
        assertFalse(KHValidator.isValidEmailAddressSimple("driver@example"));
        assertFalse(KHValidator.isValidEmailAddressSimple("dri ver@example.com"));
        assertTrue(KHValidator.isValidNorthAmericanPhoneNumber("(555) 234-5678"));
        assertTrue(KHValidator.isValidNorthAmericanPhoneNumber("1 555-234-5678"));
        // An exchange code starting with 1 is refused, as in the North American plan, and seven
        // digits with no area code are refused too.
        assertFalse(KHValidator.isValidNorthAmericanPhoneNumber("555-134-5678"));
        assertFalse(KHValidator.isValidNorthAmericanPhoneNumber("234-5678"));
    }

    @Test
    public void randomStringsAreLettersAndDigits() {
        String random = KHString.getRandomString(12);
        assertTrue(random, random.matches("[A-Za-z0-9]{12}"));
    }
}
