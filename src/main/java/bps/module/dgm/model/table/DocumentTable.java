package bps.module.dgm.model.table;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * A table with one header row and body rows. The body is supplied lazily and evaluated on every
 * call of {@link #getBody()}.
 */
public class DocumentTable {

    private DocumentTableHeaderRow header;

    private Supplier<List<DocumentTableBodyRow>> body;

    public DocumentTableHeaderRow getHeader() {
        return header;
    }

    public DocumentTable setHeader(DocumentTableHeaderRow header) {
        this.header = header;
        return this;
    }

    /**
     * @return the body rows, or an empty list when no body (or a null one) is supplied
     */
    public List<DocumentTableBodyRow> getBody() {
        List<DocumentTableBodyRow> rows = body == null ? null : body.get();
        return rows == null ? Collections.emptyList() : rows;
    }

    public DocumentTable setBody(Supplier<List<DocumentTableBodyRow>> body) {
        this.body = body;
        return this;
    }
}
