package bps.core.util.formatters;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The date and date-time formats of the platform, the one place that holds their patterns. A
 * DateFormat is not thread-safe, so each call returns a new, non-lenient instance.
 */
public enum DateFormatterFactory {
    INSTANCE;

    public static final String DATE_PATTERN = "dd.MM.yyyy";

    public static final String DATE_TIME_PATTERN = "dd.MM.yyyy HH:mm";

    public DateFormat getDateFormat(Locale locale) {
        return create(DATE_PATTERN, locale);
    }

    public DateFormat getDateTimeFormat(Locale locale) {
        return create(DATE_TIME_PATTERN, locale);
    }

    private static DateFormat create(String pattern, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale);
        format.setLenient(false);
        return format;
    }
}
