/*
 * Pairs a master data entry's title and id with an access-notification flag and a validity period.
 */
package bps.module.dms.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class MasterDataDto {
    private String title;
    private String id;
    private Boolean notifyIfAccess = false;
    private long validityPeriod = 0L;

    /**
     * Leaves the flag false and the period 0.
     */
    public MasterDataDto(String initTitle, String initId) {
        this.title = initTitle;
        this.id = initId;
    }
}
