/*
 * Gives RightsEditor its factory: the parsed id, entity id and entity name become a
 * DocumentUserRightDto.
 */
package bps.module.dms.component.editor;

import bps.module.dms.dto.DocumentUserRightDto;

public class DocumentUserRightEditor extends RightsEditor {
    @Override
    protected Object parse(Long id, Long entityId, String entityName) {
        return new DocumentUserRightDto(id, entityId, entityName);
    }
}
