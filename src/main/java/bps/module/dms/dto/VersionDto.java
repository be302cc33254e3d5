/*
 * Pairs a version's numeric id with its display name; Lombok supplies the accessors and both
 * constructors.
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
public class VersionDto {
    private long versionId;
    private String versionName;
}
