package com.lanvino.common.suainterface.jni;

/**
 * A parsed phone number: country calling code, national significant number and extension.
 */
public class PhoneNumberData {
    private final int mCountryCode;
    private final long mNationalNumber;
    private final String mNationalDigits;
    private final String mExtension;
    private final boolean mTrunkZero;

    PhoneNumberData(int countryCode, String nationalDigits, String extension, boolean trunkZero) {
        mCountryCode = countryCode;
        mNationalDigits = nationalDigits;
        mNationalNumber = Long.parseLong(nationalDigits);
        mExtension = extension;
        mTrunkZero = trunkZero;
    }

    public int getCountryCode() {
        return mCountryCode;
    }

    public long getNationalNumber() {
        return mNationalNumber;
    }

    /** null when the number has none. */
    public String getExtension() {
        return mExtension;
    }

    /** As dialled inside the country, e.g. "(555) 010-0123" or "020 7946 0018". */
    public String getNationalFormattedNumber() {
        String n = mCountryCode == 1 && mNationalDigits.length() == 10
                ? "(" + mNationalDigits.substring(0, 3) + ") " + mNationalDigits.substring(3, 6) + "-" + mNationalDigits.substring(6)
                : (mTrunkZero ? "0" : "") + group(mNationalDigits, " ");
        return withExtension(n);
    }

    /** As dialled from abroad, e.g. "+1 555-010-0123" or "+44 20 7946 0018". */
    public String getInternationalFormattedNumber() {
        String n = mCountryCode == 1 && mNationalDigits.length() == 10
                ? "+1 " + mNationalDigits.substring(0, 3) + "-" + mNationalDigits.substring(3, 6) + "-" + mNationalDigits.substring(6)
                : "+" + mCountryCode + " " + group(mNationalDigits, " ");
        return withExtension(n);
    }

    private String withExtension(String n) {
        return mExtension == null ? n : n + " ext. " + mExtension;
    }

    /** Blocks of three from the left, the last block taking four when one digit would be left alone. */
    private static String group(String digits, String sep) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (digits.length() - i > 4) {
            int take = digits.length() - i == 5 ? 2 : 3;
            sb.append(digits, i, i + take).append(sep);
            i += take;
        }
        return sb.append(digits.substring(i)).toString();
    }
}
