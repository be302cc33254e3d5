/*
 * A mutable text cell. of is a factory equivalent to the one-argument constructor, and setValue
 * returns the cell for chaining.
 */
package bps.module.dgm.model.table.cell;

/**
 * A table cell holding text.
 */
public class DocumentTableCell {

    /**
     * May be null; the renderers print null as empty text.
     */
    private String value;

    public DocumentTableCell() {
    }

    public DocumentTableCell(String value) {
        this.value = value;
    }

    public static DocumentTableCell of(String value) {
        return new DocumentTableCell(value);
    }

    public String getValue() {
        return value;
    }

    public DocumentTableCell setValue(String value) {
        this.value = value;
        return this;
    }
}
