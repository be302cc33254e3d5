package bps.module.dms.filter;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Title filter of the generic report list, kept in the HTTP session.
 */
@Getter
@Setter
public class GenericReportFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
}
