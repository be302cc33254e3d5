/*
 * Tests the DmsTags formatting helpers for file sizes, numbers and weekday names. It runs in the
 * wired program because the number separators are read from the messages. Each test that sets a
 * locale relies on the reset afterwards to clear it from the thread.
 */
package bps.module.dms.utils;

import bps.WebTestBase;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.i18n.LocaleContextHolder;

import static org.junit.Assert.assertEquals;

/** The number separators come from the messages, so this runs in the wired program. */
public class DmsTagsTest extends WebTestBase {

    @After
    public void resetLocale() {
        LocaleContextHolder.resetLocaleContext();
    }

    @Test
    public void fileSizeIsTruncatedToOneDecimalOfKbOrMb() {
        // Anything under 1024 bytes is shown as "< 1Kb".
        assertEquals("< 1Kb", DmsTags.fileSize(1023));
        assertEquals("1.0 Kb", DmsTags.fileSize(1024));
        // 1535 / 1024 = 1.499, which is truncated rather than rounded to 1.4.
        assertEquals("1.4 Kb", DmsTags.fileSize(1535));
        // 1048575 bytes stays in Kb: 1023.999 is truncated to 1023.9.
        assertEquals("1023.9 Kb", DmsTags.fileSize(1024 * 1024 - 1));
        // 3000000 / 1048576 = 2.861, which is truncated to 2.8 Mb.
        assertEquals("2.8 Mb", DmsTags.fileSize(3000000));
    }

    @Test
    public void numberRoundsHalfUpWithTheMessageSeparators() {
        LocaleContextHolder.setLocale(Locale.ENGLISH);
        assertEquals("1,234,567.89", DmsTags.number(1234567.891, 2));
        assertEquals("1,235", DmsTags.number(new BigDecimal("1234.5"), 0));
        // A null digit count behaves like zero digits, and 1234.5 rounds half up to 1,235.
        assertEquals("1,235", DmsTags.number(1234.5, null));
        // Trailing zeros are not padded: 0.5 with three digits prints as "0.5".
        assertEquals("0.5", DmsTags.number(0.5, 3));
        assertEquals("", DmsTags.number(null, 2));
    }

    @Test
    public void dayOfWeekIsTheFullNameInTheRequestLocale() {
        LocaleContextHolder.setLocale(Locale.ENGLISH);
        // The calendar day built here is a Monday. The late hour shows that the time of day does
        // not move the result to another day.
        assertEquals("Monday", DmsTags.dayOfWeek(new GregorianCalendar(2024, 0, 1, 23, 59).getTime()));
        LocaleContextHolder.setLocale(Locale.GERMAN);
        assertEquals("Montag", DmsTags.dayOfWeek(new GregorianCalendar(2024, 0, 1).getTime()));
        assertEquals("", DmsTags.dayOfWeek(null));
    }
}
