package bps.core.taglib;

import bps.core.util.formatters.DateFormatterFactory;
import bps.module.dms.utils.DmsTags;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Static formatting helpers of the platform, also the JSP function library "bps"
 * (WEB-INF/tld/bps.tld).
 */
public final class BPSTags {

    private static final String ELLIPSIS = "...";

    private BPSTags() {
    }

    /**
     * Cuts the text to maxLength characters and appends "..." when it is longer; shorter text and
     * null come back unchanged.
     */
    public static String reduceText(String text, int maxLength) {
        if (text == null) {
            return null;
        }
        int max = Math.max(maxLength, 0);
        if (text.length() <= max) {
            return text;
        }
        return text.substring(0, max) + ELLIPSIS;
    }

    /**
     * Formats a number with grouping and at most fractionDigits fraction digits, the same way as
     * {@link DmsTags#number(Object, Integer)}. Null gives "".
     */
    public static String number(Object value, int fractionDigits) {
        return DmsTags.number(value, fractionDigits);
    }

    /**
     * Formats a Date, Calendar, LocalDate or LocalDateTime with the platform date (or date-time)
     * format in the request locale. Null gives ""; any other object its toString().
     */
    public static String formatDateCommon(Object date, boolean withTime) {
        if (date == null) {
            return "";
        }
        Date value;
        if (date instanceof Date) {
            value = (Date) date;
        } else if (date instanceof Calendar) {
            value = ((Calendar) date).getTime();
        } else if (date instanceof LocalDateTime) {
            value = Date.from(((LocalDateTime) date).atZone(ZoneId.systemDefault()).toInstant());
        } else if (date instanceof LocalDate) {
            value = Date.from(((LocalDate) date).atStartOfDay(ZoneId.systemDefault()).toInstant());
        } else {
            return date.toString();
        }
        Locale locale = LocaleContextHolder.getLocale();
        DateFormatterFactory factory = DateFormatterFactory.INSTANCE;
        return (withTime ? factory.getDateTimeFormat(locale) : factory.getDateFormat(locale)).format(value);
    }
}
