/*
 * Wraps phone-number parsing, comparison and cleanup for dialing and SIP use. Parsing goes through
 * the native PhoneNumberParser_swig binding, which is always given the country of the JVM default
 * locale as its region. A number whose country code matches that region's code is shown in
 * national form, and any other in international form. The static helpers either filter strings
 * character by character, delegate to android.telephony.PhoneNumberUtils, or group digits with one
 * shared DecimalFormat.
 */
package com.lanvino.common.util.phone;

import android.text.TextUtils;

import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.suainterface.jni.PhoneNumberParser_swig;

import java.text.DecimalFormat;
import java.util.Locale;

public class PhoneNumberUtils {

	/**
	 * Created lazily by getInstance and shared from then on; the class keeps no other instance
	 * state.
	 */
	private static PhoneNumberUtils mInstance;
	private static final DecimalFormat NUMBER_FORMAT = new DecimalFormat("###,###,###,###,###");

    public static PhoneNumberUtils getInstance() {
        if(mInstance == null) {
            mInstance = new PhoneNumberUtils();
        }
        return mInstance;
    }

	public PhoneNumberData getPhoneNumber(String number) {
		return PhoneNumberParser_swig.parsePhoneNumber(number, getLocalRegion());
	}
	
	public String getFormattedNumber(String number) {
		PhoneNumberData phoneNumber = getPhoneNumber(number);
		
		// A null result or a country code below 1 means there was no usable parse, so the input
		// comes back unchanged rather than null.
		if (null == phoneNumber || phoneNumber.getCountryCode() < 1) {
			return number;
		}
		int countryCode = phoneNumber.getCountryCode();

		// The comparison uses the code the binding reports for the default locale's country, so
		// the chosen format depends on the device locale and not on the number alone.
		if (countryCode == PhoneNumberParser_swig.getCountryCodeForRegion(getLocalRegion())) {
			return phoneNumber.getNationalFormattedNumber();
		}
		
		return phoneNumber.getInternationalFormattedNumber();
	}

	public static String formatNumberForSIP(String number) {
		return formatNumberForSIP(number, false, false, false);
	}

	public static String formatNumberForSIP(String number, boolean keepDash) {
		return formatNumberForSIP(number, keepDash, false, false);
	}

	public static String formatNumberForSIP(String number, boolean keepDash, boolean keepParentheses, boolean keepDot) {
		final StringBuilder ret = new StringBuilder();
		int len = number.length();
		for (int i = 0; i < len; i++) {
			char c = number.charAt(i);
			// Keeps dial characters accepted by Android's isNonSeparator, ASCII letters, '_', '@',
			// '$' and ':'. A '-', '(', ')' or '.' is appended only while its matching flag is
			// false, and everything else, such as spaces, is dropped. With all flags false, "(555)
			// 123-4567" becomes "(555)123-4567".
			if (android.telephony.PhoneNumberUtils.isNonSeparator(c) || ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || c == '_' || c == '@' || c == '$'
					|| (!keepDash && c == '-') || (!keepParentheses && (c == '(' || c == ')'))
					|| (!keepDot && c == '.')
					|| c == ':') {
				ret.append(c);
			}
		}
		return ret.toString();
	}

    /**
     * Synchronized because DecimalFormat is not thread-safe and NUMBER_FORMAT is shared; where the
     * default locale groups with commas, 1234567 becomes 1,234,567.
     */
    public synchronized static String getFormattedNum(long num) {
    	return NUMBER_FORMAT.format(num);
    }

	
	public static String stripSeparators(String phoneNumber) {
		return android.telephony.PhoneNumberUtils.stripSeparators(phoneNumber);
	}

	public static String convertKeypadLettersToDigits(String input) {
		return android.telephony.PhoneNumberUtils.convertKeypadLettersToDigits(input);
	}

	public static String stripNonDigits(final CharSequence number) {
		StringBuilder s = new StringBuilder(number.length());
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			// The bounds '/' and ':' enclose exactly the ASCII digits 0 to 9, so "+1 (555)" gives
			// "1555".
			if (c > '/' && c < ':') {
				s.append(c);
			}
		}
		return s.toString();
	}
	
	public static String stripNonDigitsWithExceptions(final CharSequence number, boolean star, boolean plus, boolean comma) {
		StringBuilder s = new StringBuilder(number.length());
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			// Besides ASCII digits, '+' is copied only while plus is false, '*' only while star is
			// false, and ',' or ';' only while comma is false.
			if ((c > '/' && c < ':') || (!plus && c == '+') || (!star && c == '*') || (!comma && (c == ',' || c ==';'))) {
				s.append(c);
			}		
		}
		return s.toString();
	}
	
	public static String stripNonAlphaDigits(final CharSequence number) {
		StringBuilder s = new StringBuilder(number.length());
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				s.append(c);
			}
		}
		return s.toString();
	}
	
	private static String getLocalRegion() {
		return Locale.getDefault().getCountry();
	}

	public static String getFormattedNumber(PhoneNumberData phoneNumber) {
		if (null != phoneNumber && phoneNumber.getCountryCode() >= 1) {
			if (phoneNumber.getCountryCode() == PhoneNumberParser_swig.getCountryCodeForRegion(getLocalRegion())) {
				return phoneNumber.getNationalFormattedNumber();
			}
			return phoneNumber.getInternationalFormattedNumber();
		}
		// Unlike the instance getFormattedNumber(String), an unparsed or code-less number yields
		// null here instead of the original text.
		return null;
	}

	/**
	 * @param number1 the first number
	 * @param number2 the second number
	 * @return true if number1 and number2 are the same numbers, otherwise - false
	 */
	public static boolean numbersAreSame(PhoneNumberData number1, PhoneNumberData number2) {
		boolean result = false;
		if (number1 == null || number2 == null) {
			return false;
		}
		if (number1.getNationalNumber() == number2.getNationalNumber()
				&& number1.getCountryCode() == number2.getCountryCode()) {
			// Extensions match when both are absent, or when both are present and equal ignoring
			// case; if exactly one is present, the numbers differ.
			if ((number1.getExtension() == null && number2.getExtension() == null) ||
					(number1.getExtension() != null && number2.getExtension() != null &&
					number1.getExtension().equalsIgnoreCase(number2.getExtension()))) {
				result = true;
			}
		}
		return result;
	}

	public static String getCompletelyGoodPhoneNumber(String number, boolean forDialer, boolean keepDash) {
		if (TextUtils.isEmpty(number)) {
			return number;
		}
		// Spaces are removed before the optional stripSeparators step, and the result then goes
		// through formatNumberForSIP with keepDash and the other flags false.
		number = number.trim().replace(" ","");
		number = forDialer ? PhoneNumberUtils.stripSeparators(number) : number;
		return PhoneNumberUtils.formatNumberForSIP(number, keepDash);
	}

	public static String getLast7Digits(String number) {
		if (TextUtils.isEmpty(number)) {
			return number;
		}
		// Takes the last seven characters, which need not be digits: "5551234567" gives "1234567",
		// and shorter input comes back whole.
		if (number.length() >= 7) {
			return number.substring(number.length() - 7);
		}
		return number;
	}

	public static String stripPhoneNumber(String number){
		if(number == null){
			return number;
		}
		String stripNumber = "";
		for(int i = 0; i < number.length(); i++){
			char numberChar = number.charAt(i);
			if(numberChar == ' ' || numberChar == '(' || numberChar == ')' || numberChar == '-'){
				continue;
			}
			stripNumber += numberChar;
		}
		return stripNumber;
	}

	public static String getPartBeforeAtSign(String sipAddress) {
		if(sipAddress == null){
            return "";
        }
		sipAddress = sipAddress.trim();
		int indexAt = sipAddress.indexOf("@");
		// The input is trimmed first. With no '@' the whole trimmed string is returned, a leading
		// '@' gives "", and "100@host" gives "100".
		if(indexAt < 0){
            return sipAddress;
        }
		if(indexAt == 0){
            return "";
        }
		return sipAddress.substring(0, indexAt);
	}
}
