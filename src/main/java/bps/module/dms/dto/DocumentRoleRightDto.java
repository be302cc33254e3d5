package bps.module.dms.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A position (role) right of a document as the form and the rights JSON carry it. The text form,
 * also used by DocumentRoleRightEditor, is "id_roleId_name"; id 0 means a right that is not stored
 * yet.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class DocumentRoleRightDto {
    private Long id;
    private Long roleId;
    private String name;

    @Override
    public String toString() {
        return id + "_" + roleId + "_" + name;
    }
}
