/*
 * Parses text of the form id_entityId_entityName, for example 5_12_admin, and hands the two longs
 * and the name to the subclass's parse. Blank text leaves the value unchanged.
 */
package bps.module.dms.component.editor;

import java.beans.PropertyEditorSupport;

public abstract class RightsEditor extends PropertyEditorSupport {

    private static final String DELIMITER = "_";

    private static final int PARTS_SIZE = 3;

    protected abstract Object parse(Long id, Long entityId, String entityName);

    @Override
    public void setAsText(String text) {
        String[] parts = text.trim().split(DELIMITER);
        if (text.trim().isEmpty()) return;

        // An entity name that contains an underscore yields more than three parts and is rejected.
        if (parts.length != PARTS_SIZE) {
            throw new IllegalArgumentException(text);
        }

        try {
            setValue(parse(Long.parseLong(parts[0]), Long.parseLong(parts[1]), parts[2]));
        } catch (Exception e) {
            throw new IllegalArgumentException(text);
        }
    }

}
