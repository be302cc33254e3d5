/*
 * Entity holding, for one NotificationType, a title, subject and body text per language, each map
 * in its own collection table keyed by lang and joined by templateId. getTitle, getSubject and
 * getText pick the entry under the upper-cased language of the given locale, or of Spring's
 * current LocaleContextHolder locale when none is given. They return "" when that language has no
 * entry or an empty one, and null only when the map itself is null. Because of @Loggable, change
 * logging hands each changed field to DiffProcessor, which reports per-language differences for
 * the three maps.
 */
package bps.module.dms.model.notification;

import bps.core.annotation.loggable.Loggable;
import bps.core.annotation.loggable.LoggableField;
import bps.core.model.DBPermanentEntity;
import bps.core.repository.log.FieldDiff;
import bps.core.repository.log.FieldDiffCalculator;
import bps.core.taglib.BPSTags;
import bps.core.util.ObjectUtils;
import bps.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.validation.constraints.NotNull;

import org.springframework.context.i18n.LocaleContextHolder;

@Entity(name = "dms_NotificationTemplate")
@Loggable(name = "NotificationTemplate", diffProcessor = NotificationTemplate.DiffProcessor.class)
public class NotificationTemplate extends DBPermanentEntity {
    /**
     * Column length of the subject and text columns; titles keep the default column length.
     */
    public static final int DEFAULT_LENGTH = 5000;

    @NotNull
    private NotificationType type;

    @ElementCollection(fetch = FetchType.EAGER)
    @MapKeyColumn(name = "lang")
    @Column(name = "title")
    @CollectionTable(name = "dms_NotificationTemplateTitles", joinColumns = {@JoinColumn(name = "templateId")})
    @LoggableField(name = "title")
    private Map<String, String> titles = new HashMap<>();

    /**
     * Subjects and texts are fetched lazily, unlike titles, so they must first be read while a
     * persistence context is open.
     */
    @ElementCollection(fetch = FetchType.LAZY)
    @MapKeyColumn(name = "lang")
    @Column(name = "subject", length = DEFAULT_LENGTH)
    @CollectionTable(name = "dms_NotificationTemplateSubjects", joinColumns = {@JoinColumn(name = "templateId")})
    @LoggableField(name = "dms.subject")
    private Map<String, String> subjects = new HashMap<>();

    @ElementCollection(fetch = FetchType.LAZY)
    @MapKeyColumn(name = "lang")
    @Column(name = "text", length = DEFAULT_LENGTH)
    @CollectionTable(name = "dms_NotificationTemplateTexts", joinColumns = {@JoinColumn(name = "templateId")})
    @LoggableField(name = "dms.text")
    private Map<String, String> texts = new HashMap<>();

    /**
     * Uses the current thread's Spring locale.
     */
    public String getTitle() {
        return getTitle(null);
    }

    /**
     * Get title for given Locale
     *
     * @param locale locale
     * @return title string
     */
    public String getTitle(Locale locale) {
        if (titles != null) {
            Locale loc = getLocale(locale);
            // Keys must be stored upper case: Locale.FRENCH gives "fr", looked up as "FR".
            String title = titles.get(loc.getLanguage().toUpperCase());
            return getMessage(title);
        }
        return null;
    }

    /**
     * Maps both null and an empty string (per StringUtils.isEmpty) to "", so a missing language is
     * not told apart from an empty one.
     */
    private String getMessage(String input) {
        if (StringUtils.isEmpty(input)) {
            return "";
        }
        return input;
    }

    /**
     * A null argument means "use the request or thread locale from LocaleContextHolder".
     */
    private Locale getLocale(Locale locale) {
        Locale loc = locale;
        if (loc == null) {
            loc = LocaleContextHolder.getLocale();
        }
        return loc;
    }

    public String getSubject() {
        return getSubject(null);
    }

    /**
     * Get subject for given Locale
     *
     * @param locale locale
     * @return subject string
     */
    public String getSubject(Locale locale) {
        if (subjects != null) {
            Locale loc = getLocale(locale);
            String subject = subjects.get(loc.getLanguage().toUpperCase());
            return getMessage(subject);
        }
        return null;
    }

    public String getText() {
        return getText(null);
    }

    /**
     * Get text for given Locale
     *
     * @param locale locale
     * @return text string
     */
    public String getText(Locale locale) {
        if (texts != null) {
            Locale loc = getLocale(locale);
            String text = texts.get(loc.getLanguage().toUpperCase());
            return getMessage(text);
        }
        return null;
    }

    public NotificationType getType() {
        return type;
    }

    public Map<String, String> getTitles() {
        return titles;
    }

    public Map<String, String> getSubjects() {
        return subjects;
    }

    public Map<String, String> getTexts() {
        return texts;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Setters
    //
    ///////////////////////////////////////////////////////////////////////////

    public void setType(NotificationType type) {
        this.type = type;
    }

    public void setTitles(Map<String, String> titles) {
        this.titles = titles;
    }

    public void setSubjects(Map<String, String> subjects) {
        this.subjects = subjects;
    }

    public void setTexts(Map<String, String> texts) {
        this.texts = texts;
    }

    /**
     * Tells the change log what changed in the three localized maps. Every other field, including
     * type, gets null from here.
     */
    public static class DiffProcessor implements FieldDiffCalculator {
        @Override
        public <T> List<? extends FieldDiff> diff(String fieldName, T oldValue, T newValue) {
            switch (fieldName) {
                case "titles":
                case "subjects":
                case "texts":
                    // Unchecked casts: only the map fields reach this branch. A null map counts as
                    // empty, so setting a map to null reports every former language as removed.
                    Map<String, String> ov = ObjectUtils.orDefault((Map<String, String>) oldValue, Collections.emptyMap());
                    Map<String, String> nv = ObjectUtils.orDefault((Map<String, String>) newValue, Collections.emptyMap());
                    List<FieldDiff> result = new ArrayList<>();
                    // The keys of both maps are checked, so removing a language yields a diff too.
                    Set<String> keys = new LinkedHashSet<>(nv.keySet());
                    keys.addAll(ov.keySet());
                    // Example: old {EN:"a", DE:"b"} and new {EN:"a"} give keys [EN, DE]. EN is
                    // equal and skipped, and DE yields one FieldDiff of reduced "b" against
                    // reduced null. The language key itself is not stored in the FieldDiff.
                    for (String key : keys) {
                        // The full values are compared. The diff records them passed through
                        // reduceText with 250, not the full text.
                        String ovt = BPSTags.reduceText(ov.get(key), 250);
                        String nvt = BPSTags.reduceText(nv.get(key), 250);
                        if (!Objects.equals(ov.get(key), nv.get(key))) {
                            result.add(new FieldDiff(ovt, nvt));
                        }
                    }
                    return result;
                default:
                    return null;
            }
        }
    }
}
