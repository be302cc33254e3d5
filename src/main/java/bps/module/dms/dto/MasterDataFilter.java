package bps.module.dms.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Title filter of the master-data lists, kept in the HTTP session.
 */
@Getter
@Setter
public class MasterDataFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
}
