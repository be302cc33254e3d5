/*
 * Validates a FolderForm: the name must be non-blank, and under a parent with a positive id no
 * non-deleted folder may already have the same name.
 */
package bps.module.dms.component.validator;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.dms.dto.FolderForm;
import bps.module.dms.model.folder.Folder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component("folderFormValidator")
public class FolderFormValidator implements Validator {

    @Autowired
    private CommonRepository repository;

    @Override
    public boolean supports(Class<?> aClass) {
        return FolderForm.class.equals(aClass);
    }

    @Override
    @Transactional
    public void validate(Object o, Errors errors) {
        FolderForm form = (FolderForm) o;

        // validation logic
        if (form.getName() == null || form.getName().trim().isEmpty()) {
            // Whitespace-only names are rejected here but still reach the duplicate lookup below,
            // which tests only for null.
            errors.rejectValue("name", "dms.erros.folder_name_required", new Object[0], "Folder name required");
        }

        // exist folder
        if (form.getName() != null && form.getParentId() != null && form.getParentId() > 0) {
            // Folders whose parent id is null, zero or negative skip this lookup, so names at that
            // level are never checked for duplicates. The name is matched as entered, without
            // trimming.
            Folder existFolder = repository.find(Folder.class, new Filter()
                    .where(Condition.equal("parentFolder.id", form.getParentId()),
                            Condition.equal("name", form.getName()),
                            Condition.equal("deleted", false)
                    ));
            if (existFolder != null) errors.rejectValue("name", "dms.erros.folder_name_uniq", new Object[0], "Folder name should be uniq");
        }

    }
}
