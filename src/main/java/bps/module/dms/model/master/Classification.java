/*
 * Master-data entity for document classifications, with per-language titles and a notifyIfAccess
 * flag. Titles resolve through IMasterData.getTitle by upper-cased language code; a missing or
 * empty entry gives "" and a null map gives null.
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

@Entity(name = "dms_Classification")
public class Classification extends DBPermanentEntity implements IMasterData {

    /**
     * Stored as rows of dms_ClassificationTitles keyed by lang and joined by classificationNameId.
     * They are eagerly fetched so titles are available without an open session.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @MapKeyColumn(name = "lang")
    @Column(name = "title")
    @CollectionTable(name = "dms_ClassificationTitles", joinColumns = {@JoinColumn(name = "classificationNameId")})
    @LoggableField(name = "title")
    private Map<String, String> titles = new HashMap<>();

    /**
     * A Boolean wrapper, so it may be null when never set, which callers must treat separately
     * from false.
     */
    private Boolean notifyIfAccess;

    @Override
    public Map<String, String> getTitles() {
        return titles;
    }

    public Boolean getNotifyIfAccess() {
        return notifyIfAccess;
    }

    public void setTitles(Map<String, String> titles) {
        this.titles = titles;
    }

    public void setNotifyIfAccess(Boolean notifyIfAccess) {
        this.notifyIfAccess = notifyIfAccess;
    }
}
