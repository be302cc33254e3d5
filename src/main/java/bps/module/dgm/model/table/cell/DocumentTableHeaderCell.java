package bps.module.dgm.model.table.cell;

/**
 * A cell of the table's header row.
 */
public class DocumentTableHeaderCell extends DocumentTableCell {

    @Override
    public DocumentTableHeaderCell setValue(String value) {
        super.setValue(value);
        return this;
    }
}
