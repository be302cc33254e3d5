/*
 * Static display helpers for a date's weekday name, for numbers with localized separators, for
 * byte sizes in Kb or Mb, and for rich editor text. The weekday and number helpers use the locale
 * held by LocaleContextHolder.
 */
package bps.module.dms.utils;

import bps.core.util.MessageUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Static formatting helpers for documents.
 */
public class DmsTags {
    int i;

    public static String dayOfWeek(Date date) {
        if (date == null) {
            return "";
        }

        // Calendar uses the JVM default time zone, so the weekday follows that zone; the name is
        // the full form, for example Monday in English.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, LocaleContextHolder.getLocale());
    }

    /**
     * @param number   number to be formatted
     * @param decimals maximum number of decimals
     * @return string representation
     */
    public static String number(Object number, Integer decimals) {
        if (number == null) {
            return "";
        }

        DecimalFormat df = new DecimalFormat("###,###,###,###,##0.#######");
        df.setGroupingSize(3);
        // The pattern allows seven fraction digits, but this cap wins. Null decimals means whole
        // numbers only, and HALF_UP turns 2.5 into 3.
        df.setMaximumFractionDigits(decimals == null ? 0 : decimals);
        df.setRoundingMode(RoundingMode.HALF_UP);
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(LocaleContextHolder.getLocale());
        // Each separator is the first character of its localized message, and it overrides the
        // locale's own symbol.
        dfs.setDecimalSeparator(MessageUtils.getMessage("number_decimals_separator").charAt(0));
        dfs.setGroupingSeparator(MessageUtils.getMessage("number_grouping_separator").charAt(0));
        df.setDecimalFormatSymbols(dfs);
        return df.format(number);
    }

    public static String fileSize(int size) {
        if (size < 1024) {
            return "< 1Kb";
        } else if (size < 1024 * 1024) {
            // Truncates to one decimal rather than rounding. For example, 1536 bytes shows as 1.5
            // Kb, and 1,600,000 bytes (about 1.526 MiB) shows as 1.5 Mb; anything under 1024 gives
            // the fixed text.
            double sz = Math.floor(((double) size / 1024) * 10) / 10;
            return sz + " Kb";
        } else {
            double sz = Math.floor(((double) size / (1024 * 1024)) * 10) / 10;
            return sz + " Mb";
        }
    }

    /**
     * Prepares rich editor text for display.
     */
    public static String richText(String text) {
        return RichTextEditorUtils.getRichText(text, "");
    }

    /**
     * Prepares rich editor text for display with URLs turned into links.
     */
    public static String richTextAutoURL(String text) {
        return RichTextEditorUtils.getRichTextAutoURL(text);
    }
}
