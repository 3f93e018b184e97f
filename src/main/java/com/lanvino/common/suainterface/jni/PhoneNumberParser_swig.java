/*
 * Parses free-form phone text into PhoneNumberData and maps region codes to calling codes, using
 * two static tables filled once in the static block. parsePhoneNumber first cuts off an extension,
 * then keeps only the digits and rejects any character other than the usual separators. An
 * international number (leading "+" or "00") is split into a known calling code and its national
 * part. Any other number is read as national for the given region, with a national prefix dropped.
 * Text it cannot place yields null.
 */
package com.lanvino.common.suainterface.jni;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Phone number parser. In the shipped app this is a native library; this Java form does the same
 * work for E.164-style numbers: "+CC ...", "00CC ..." or a national number read against a region,
 * with an optional extension ("x12", "ext. 12", ";ext=12").
 */
public final class PhoneNumberParser_swig {
    /**
     * Region code in upper case mapped to its calling code; several regions can share one code
     * (US, CA and PR share 1; RU and KZ share 7).
     */
    private static final Map<String, Integer> CODES = new HashMap<>();
    /** Regions whose national numbers are dialled with a leading 0. */
    private static final Set<String> TRUNK_ZERO = new HashSet<>();

    static {
        // Rows pair a region code with its calling code; the loop below copies them into CODES.
        Object[][] table = {
                {"US", 1}, {"CA", 1}, {"PR", 1}, {"RU", 7}, {"KZ", 7}, {"EG", 20}, {"ZA", 27}, {"GR", 30}, {"NL", 31},
                {"BE", 32}, {"FR", 33}, {"ES", 34}, {"PT", 351}, {"IE", 353}, {"FI", 358}, {"HU", 36}, {"IT", 39},
                {"RO", 40}, {"CH", 41}, {"CZ", 420}, {"AT", 43}, {"GB", 44}, {"DK", 45}, {"SE", 46}, {"NO", 47},
                {"PL", 48}, {"DE", 49}, {"MX", 52}, {"AR", 54}, {"BR", 55}, {"CL", 56}, {"CO", 57}, {"MY", 60},
                {"AU", 61}, {"ID", 62}, {"PH", 63}, {"NZ", 64}, {"SG", 65}, {"TH", 66}, {"JP", 81}, {"KR", 82},
                {"VN", 84}, {"CN", 86}, {"TR", 90}, {"IN", 91}, {"PK", 92}, {"IL", 972}, {"AE", 971}, {"SA", 966},
                {"HK", 852}, {"TW", 886}, {"UA", 380}, {"RS", 381}, {"HR", 385}, {"SI", 386}, {"BG", 359}};
        for (Object[] row : table) {
            CODES.put((String) row[0], (Integer) row[1]);
        }
        for (String r : new String[]{"GB", "FR", "DE", "NL", "BE", "CH", "AT", "SE", "FI", "IE", "TR", "AU", "NZ",
                "JP", "KR", "CN", "IN", "PK", "IL", "AE", "SA", "TH", "ID", "MY", "PH", "VN", "ZA", "EG", "UA",
                "RS", "HR", "SI", "BG", "RO", "PL", "CZ", "HU", "TW", "RU", "KZ", "AR", "BR", "CO"}) {
            // Membership here decides both whether a leading 0 is stripped from national input and
            // how PhoneNumberData later formats the national number.
            TRUNK_ZERO.add(r);
        }
    }

    private PhoneNumberParser_swig() {
    }

    /** 0 for a region the parser does not know. */
    public static int getCountryCodeForRegion(String region) {
        // Region lookup is case-insensitive, so "gb" and "GB" both give 44; null gives 0.
        Integer code = region == null ? null : CODES.get(region.toUpperCase(Locale.US));
        return code == null ? 0 : code;
    }

    /** null when the text is not a phone number. */
    public static PhoneNumberData parsePhoneNumber(String number, String region) {
        if (number == null) {
            return null;
        }
        String text = number.trim();
        String extension = null;
        String lower = text.toLowerCase(Locale.US);
        // The marker is searched in the lower-cased copy, but since only ASCII letters differ
        // between the two, the index also cuts the original text.
        int ext = indexOfExtension(lower);
        if (ext >= 0) {
            // Only digits after the marker are kept, e.g. " ext. 12" gives "12"; a marker with no
            // digits leaves the extension null but still removes the tail.
            String extDigits = lower.substring(ext).replaceAll("[^0-9]", "");
            extension = extDigits.isEmpty() ? null : extDigits;
            text = text.substring(0, ext);
        }
        boolean international = text.startsWith("+");
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            } else if (c != ' ' && c != '-' && c != '.' && c != '(' && c != ')' && c != '/' && !(c == '+' && i == 0)) {
                return null;
            }
        }
        String d = digits.toString();
        // "00" is the international dialling prefix; e.g. "0044 20 7946 0018" becomes
        // international with digits "442079460018".
        if (!international && d.startsWith("00")) {
            international = true;
            d = d.substring(2);
        }
        // Length is checked after the 00 prefix is removed but including any calling code.
        if (d.length() < 3 || d.length() > 17) {
            return null;
        }
        if (international) {
            // Tries 1-, 2-, then 3-digit prefixes and takes the first that is a known code; len <
            // d.length() keeps at least one national digit. Example: "+351…" fails "3" and "35",
            // then matches 351.
            for (int len = 1; len <= 3 && len < d.length(); len++) {
                int code = Integer.parseInt(d.substring(0, len));
                if (CODES.containsValue(code)) {
                    String national = d.substring(len);
                    String r = regionFor(code);
                    return new PhoneNumberData(code, national, extension, TRUNK_ZERO.contains(r));
                }
            }
            return null;
        }
        // A null region becomes "", which is not in CODES, so an unknown region makes national
        // input unparsable.
        String r = region == null ? "" : region.toUpperCase(Locale.US);
        int code = getCountryCodeForRegion(r);
        if (code == 0) {
            return null;
        }
        // Example: region US, "1 555 010 0123" has 11 digits starting with 1, so the leading 1 is
        // dropped to leave the 10-digit national number. For GB, "020 7946 0018" loses its leading
        // 0 to give "2079460018".
        if (code == 1 && d.length() == 11 && d.startsWith("1")) {
            d = d.substring(1);
        } else if (TRUNK_ZERO.contains(r) && d.startsWith("0") && d.length() > 1) {
            d = d.substring(1);
        }
        return new PhoneNumberData(code, d, extension, TRUNK_ZERO.contains(r));
    }

    private static int indexOfExtension(String lower) {
        // Markers are tried in this order and the first one present wins, even if a later marker
        // occurs earlier in the text; a match at index 0 is ignored, so a lone "x12" is not an
        // extension.
        for (String marker : new String[]{";ext=", " ext.", " ext", "ext.", "ext", "x", "#"}) {
            int i = lower.indexOf(marker);
            if (i > 0) {
                return i;
            }
        }
        return -1;
    }

    private static String regionFor(int code) {
        for (Map.Entry<String, Integer> e : CODES.entrySet()) {
            // Codes 1 and 7 are shared by several regions, so they resolve to US and RU; any other
            // code has a single region in the table.
            if (e.getValue() == code && (code != 1 || e.getKey().equals("US")) && (code != 7 || e.getKey().equals("RU"))) {
                return e.getKey();
            }
        }
        return "";
    }
}
