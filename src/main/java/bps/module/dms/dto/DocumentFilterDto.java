/*
 * Carries the criteria for a saved document filter: a required filter entry and a non-empty title,
 * plus optional fields to match documents against, with Lombok generating the accessors.
 */
package bps.module.dms.dto;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.validator.constraints.NotEmpty;

@Getter
@Setter
public class DocumentFilterDto {
    @NotNull
    private MasterDataDto filterData;
    @NotEmpty
    private String customFilterTitle;

    private String name;
    private String number;
    private Long version;
    private MasterDataDto author;
    private MasterDataDto category;
    private MasterDataDto classification;
    /**
     * Starts as an empty list rather than null, so callers can iterate it before any tag is set.
     */
    private List<MasterDataDto> tags = new ArrayList<>();
    private MasterDataDto status;
    private LocalDate validityDateFrom;
    private LocalDate validityDateTo;
    private Boolean isWiki = false;
}
