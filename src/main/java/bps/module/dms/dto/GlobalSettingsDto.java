/*
 * Holds global document settings; both required values default to 1, so a new instance passes its
 * NotNull checks.
 */
package bps.module.dms.dto;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class GlobalSettingsDto {
    private Long id;
    @NotNull
    private Long versionAutoInc = 1L;
    @NotNull
    private Long notificationDeltaDays = 1L;
}
