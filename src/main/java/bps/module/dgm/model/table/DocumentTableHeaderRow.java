/*
 * Holds the header row's cells as a supplier that getCells calls on every access. The list is
 * therefore recomputed each time and is never returned as null.
 */
package bps.module.dgm.model.table;

import bps.module.dgm.model.table.cell.DocumentTableHeaderCell;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public class DocumentTableHeaderRow {

    private Supplier<List<DocumentTableHeaderCell>> cells;

    /**
     * @return the header cells, or an empty list when none are supplied
     */
    public List<DocumentTableHeaderCell> getCells() {
        List<DocumentTableHeaderCell> list = cells == null ? null : cells.get();
        return list == null ? Collections.emptyList() : list;
    }

    /**
     * Returns this, so calls can be chained while a table is built.
     */
    public DocumentTableHeaderRow setCells(Supplier<List<DocumentTableHeaderCell>> cells) {
        this.cells = cells;
        return this;
    }
}
