package bps.module.dms.model.master;

import bps.core.util.StringUtils;

import java.util.Locale;
import java.util.Map;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Interface that must be implemented by all master data entities (with titles)
 */
public interface IMasterData {
    /**
     * @return id
     */
    Long getId();

    /**
     * @return map with language (in upper case) as key and title as value
     */
    Map<String, String> getTitles();

    /**
     * Get title in current locale
     *
     * @return title string
     */
    default String getTitle() {
        return getTitle(null);
    }

    /**
     * Get title for given Locale
     *
     * @param locale locale
     * @return title string
     */
    default String getTitle(Locale locale) {
        // A null map gives null, while a missing or empty entry for the language gives "". Callers
        // can tell the two apart.
        if (getTitles() != null) {
            Locale loc = locale;
            if (loc == null) {
                loc = LocaleContextHolder.getLocale();
            }
            // Only the language part of the locale is used. For example, Locale "de_AT" reads key
            // "DE".
            String title = getTitles().get(loc.getLanguage().toUpperCase());
            if (StringUtils.isEmpty(title)) {
                return "";
            }
            return title;
        }
        return null;
    }
}
