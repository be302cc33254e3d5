/*
 * Master-data entity for document tags consisting only of per-language titles, resolved through
 * IMasterData.getTitle.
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

@Entity(name = "dms_Tag")
public class Tag extends DBPermanentEntity implements IMasterData {
    // Tags for documents
    @ElementCollection(fetch = FetchType.EAGER)
    @MapKeyColumn(name = "lang")
    @Column(name = "title")
    @CollectionTable(name = "dms_TagTitles", joinColumns = {@JoinColumn(name = "tagNameId")})
    @LoggableField(name = "title")
    private Map<String, String> titles = new HashMap<>();

    /**
     * Backed by dms_TagTitles rows keyed by lang and joined by tagNameId, loaded eagerly.
     */
    @Override
    public Map<String, String> getTitles() {
        return titles;
    }

    public void setTitles(Map<String, String> titles) {
        this.titles = titles;
    }
}
