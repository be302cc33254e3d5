package bps.module.dms.service.report.generic;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a generic report result: the printed cell values in column order.
 */
public class ReportRow {

    private final List<String> cells;

    public ReportRow(List<String> cells) {
        this.cells = cells == null ? new ArrayList<>() : cells;
    }

    public List<String> getCells() {
        return cells;
    }
}
