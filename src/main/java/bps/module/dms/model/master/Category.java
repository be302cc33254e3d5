/*
 * Master-data entity for document categories, with per-language titles and a validity period.
 * Through IMasterData.getTitle the title for a locale is read by the locale's upper-cased language
 * code, for example "de" becomes key "DE".
 */
package bps.module.dms.model.master;

import bps.core.annotation.loggable.LoggableField;
import bps.core.model.DBPermanentEntity;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;

/**
 * Titles are stored as rows of dms_CategoryTitles (lang, title) joined by categoryNameId and
 * loaded eagerly with the category, so getTitle works after the entity is detached.
 */
@Entity(name = "dms_Category")
public class Category extends DBPermanentEntity implements IMasterData {
    // Categories for documents
    @ElementCollection(fetch = FetchType.EAGER)
    @MapKeyColumn(name = "lang")
    @Column(name = "title")
    @CollectionTable(name = "dms_CategoryTitles", joinColumns = {@JoinColumn(name = "categoryNameId")})
    @LoggableField(name = "title")
    private Map<String, String> titles = new HashMap<>();

    /**
     * Primitive int, so an unset category reads 0.
     */
    private int validityPeriod;

    @Override
    public Map<String, String> getTitles() {
        return titles;
    }

    public int getValidityPeriod() {
        return validityPeriod;
    }

    public void setTitles(Map<String, String> titles) {
        this.titles = titles;
    }

    public void setValidityPeriod(int validityPeriod) {
        this.validityPeriod = validityPeriod;
    }
}
