/*
 * Master-data entity for a document status, holding only per-language titles. LifeCycleStep refers
 * to it and can create it through cascading persist. The display title comes from
 * IMasterData.getTitle via the upper-cased language code.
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

@Entity(name = "dms_Status")
public class Status extends DBPermanentEntity implements IMasterData {
    /**
     * Rows of dms_StatusTitles (lang, title) joined by statusNameId, eagerly loaded.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @MapKeyColumn(name = "lang")
    @Column(name = "title")
    @CollectionTable(name = "dms_StatusTitles", joinColumns = {@JoinColumn(name = "statusNameId")})
    @LoggableField(name = "title")
    private Map<String , String> titles = new HashMap<>();

    @Override
    public Map<String, String> getTitles() {
        return titles;
    }

    public void setTitles(Map<String, String> titles) {
        this.titles = titles;
    }

    /**
     * Keeps the given map as is. Passing null makes getTitle return null instead of "".
     */
    public Status(Map<String, String> titles) {
        this.titles = titles;
    }

    public Status() {
    }
}
