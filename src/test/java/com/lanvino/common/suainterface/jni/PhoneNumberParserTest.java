/*
 * Checks PhoneNumberUtils formatting and comparison with the default locale pinned to US. Under
 * that locale a +1 number comes out in national form, a number prefixed with 00 and a foreign
 * country code comes out international, and a SIP URI passes through unchanged. setUp saves the
 * previous default and tearDown restores it, so later tests keep their own locale.
 */
package com.lanvino.common.suainterface.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.util.phone.PhoneNumberUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PhoneNumberParserTest {
    private Locale mLocale;

    @Before
    public void setUp() {
        mLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    @Test
    public void localNumbersGetNationalFormatAndForeignOnesInternational() {
        PhoneNumberUtils utils = PhoneNumberUtils.getInstance();
        // +1 is the pinned region's code, so the national form drops it and groups 555 010 0123 as
        // (555) 010-0123.
        assertEquals("(555) 010-0123", utils.getFormattedNumber("+1 555 010 0123"));
        // The expected result shows the leading 00 taken as an international prefix before country
        // code 44, and the number kept in +44 form because it is foreign.
        assertEquals("+44 207 946 0018", utils.getFormattedNumber("0044 20 7946 0018"));
        assertEquals("sip:alice", utils.getFormattedNumber("sip:alice"));
    }

    @Test
    public void sameNumberInOtherNotationMatchesButNotWithAnotherExtension() {
        PhoneNumberUtils utils = PhoneNumberUtils.getInstance();
        assertTrue(PhoneNumberUtils.numbersAreSame(utils.getPhoneNumber("+15550100123"), utils.getPhoneNumber("1 (555) 010-0123")));
        // The extension x12 makes the numbers differ even though the ten main digits agree.
        assertFalse(PhoneNumberUtils.numbersAreSame(utils.getPhoneNumber("555 010 0123 x12"), utils.getPhoneNumber("5550100123")));
    }
}
