/*
 * Converts form text to a MasterDataDto and back. Text starting with new: carries only a title.
 * Text like 12:::Finance splits into 12 and Finance. Any other non-blank text fills the same slot
 * as the 12.
 */
package bps.module.dms.component.editor;

import bps.module.dms.dto.MasterDataDto;

import java.beans.PropertyEditorSupport;

public class MasterDataEditor extends PropertyEditorSupport {

    public static final String NEW_DTO_PREFIX = "new:";

    public static final String DELIMITER = ":::";

    @Override
    public void setAsText(String text) {
        if (text.startsWith(NEW_DTO_PREFIX)) {
            String title = text.replaceFirst(NEW_DTO_PREFIX, "");
            setValue(new MasterDataDto(title, null));
        } else {
            String[] data = text.split(DELIMITER);
            // Blank text splits into one blank part and leaves the current value untouched.
            if (data.length == 1 && data[0] != null && !data[0].trim().isEmpty()) {
                setValue(new MasterDataDto(null, text));
            } else if (data.length > 1) {
                setValue(new MasterDataDto(data[1], data[0]));
            }
        }
    }

    @Override
    public String getAsText() {
        MasterDataDto dto = (MasterDataDto) getValue();
        if (dto != null && dto.getId() != null && dto.getTitle() != null && !dto.getId().startsWith(NEW_DTO_PREFIX) &&
                !dto.getId().contains(DELIMITER)) {
            // Rewrites the stored id in place to id:::title so that the text parses back through
            // setAsText. The guards stop later calls from prefixing it again.
            dto.setId(String.format("%s%s%s", dto.getId(), DELIMITER, dto.getTitle()));
        }

        if (dto != null) {
            return dto.toString();
        } else {
            return null;
        }
    }
}
