package bps.core.util;

import bps.module.admin.model.User;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Language helpers.
 */
public final class UserUtils {

    public static final String DEFAULT_LANGUAGE = "en";

    private UserUtils() {
    }

    /**
     * The upper-case language of the current locale, e.g. "EN" (the key of per-language maps).
     */
    public static String getContextLanguage() {
        return LocaleContextHolder.getLocale().getLanguage().toUpperCase();
    }

    /**
     * The user's language, or "en" when the user or the language is missing.
     */
    public static String getLanguage(User user) {
        if (user == null || StringUtils.isEmpty(user.getLanguage())) {
            return DEFAULT_LANGUAGE;
        }
        return user.getLanguage();
    }
}
