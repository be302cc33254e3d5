package bps.module.dms.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user right of a document as the form and the rights JSON carry it. The text form, also used by
 * DocumentUserRightEditor, is "id_userId_name"; id 0 means a right that is not stored yet.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class DocumentUserRightDto {
    private Long id;
    private Long userId;
    private String name;

    @Override
    public String toString() {
        return id + "_" + userId + "_" + name;
    }
}
