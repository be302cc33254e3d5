package bps.module.dgm.model.table;

import bps.module.dgm.model.table.cell.DocumentTableCell;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public class DocumentTableBodyRow {

    private Supplier<List<DocumentTableCell>> cells;

    /**
     * @return the cells of this row, or an empty list when none are supplied
     */
    public List<DocumentTableCell> getCells() {
        List<DocumentTableCell> list = cells == null ? null : cells.get();
        return list == null ? Collections.emptyList() : list;
    }

    public DocumentTableBodyRow setCells(Supplier<List<DocumentTableCell>> cells) {
        this.cells = cells;
        return this;
    }
}
