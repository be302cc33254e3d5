package bps.core.repository;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of a sortable list: the paging and sort state and the items of the current page.
 */
@Getter
@Setter
public class Table<T> {

    private List<T> items = new ArrayList<>();
    private long total;
    /**
     * 1-based.
     */
    private int page = 1;
    private int pageSize = 20;
    private String order;
    private boolean asc = true;

    /**
     * @return the number of pages, at least 1
     */
    public int getPages() {
        if (pageSize <= 0 || total <= 0) {
            return 1;
        }
        return (int) ((total + pageSize - 1) / pageSize);
    }
}
