/*
 * Gives RightsEditor its factory: the parsed id, entity id and entity name become a
 * DocumentRoleRightDto.
 */
package bps.module.dms.component.editor;

import bps.module.dms.dto.DocumentRoleRightDto;

public class DocumentRoleRightEditor extends RightsEditor {

    @Override
    protected Object parse(Long id, Long entityId, String entityName) {
        return new DocumentRoleRightDto(id, entityId, entityName);
    }
}
