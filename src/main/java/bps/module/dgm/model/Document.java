package bps.module.dgm.model;

import bps.module.dgm.model.table.DocumentTable;

/**
 * A generated document: a title and an optional table. A document without a table carries only
 * its title.
 */
public class Document {

    private String title;

    private DocumentTable table;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public DocumentTable getTable() {
        return table;
    }

    public void setTable(DocumentTable table) {
        this.table = table;
    }
}
