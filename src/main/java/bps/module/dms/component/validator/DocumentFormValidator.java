/*
 * Validates a DocumentForm before save. Name and number must be non-blank. A wiki document needs
 * text, and any other document needs at least one non-null file and a category. The number must
 * not belong to the latest version of another non-deleted document. The uniqueness lookup runs
 * even when earlier checks have already failed.
 */
package bps.module.dms.component.validator;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.core.repository.common.Join;
import bps.module.dms.dto.DocumentForm;
import bps.module.dms.model.document.Document;
import bps.module.dms.model.document.DocumentVersion;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

@Component("documentFormValidator")
public class DocumentFormValidator implements Validator {

    @Autowired
    private CommonRepository repository;

    @Override
    public boolean supports(Class<?> aClass) {
        return DocumentForm.class.equals(aClass);
    }

    @Override
    @Transactional
    public void validate(Object o, Errors errors) {
        DocumentForm form = (DocumentForm) o;

        // validation logic
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "name", "dms.errors.document_name_required");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "number", "dms.errors.document_number_required");

        if (form.getIsWiki() != null && form.getIsWiki()) {
            if (form.getText() == null || form.getText().isEmpty()) {
                // The missing-text error is recorded against the files field.
                errors.rejectValue("files", "dms.erros.document_wiki_required", new Object[0], "Document wiki required");
            }
        } else {
            // Also rejects a list made only of nulls: [null, null] counts two nulls against size
            // two and fails, while [null, file] passes.
            if (form.getFiles() == null || form.getFiles().size() == 0 || form.getFiles().stream()
                    .filter(Objects::isNull)
                    .count() == form.getFiles().size()) {
                errors.rejectValue("files", "dms.erros.document_files_required", new Object[0], "Document files required");
            }

            if (form.getCategory() == null) {
                errors.rejectValue("category", "dms.erros.document_category_required", new Object[0], "Document category required");
            }
        }

        // Compares only each document's latest version, matched through lastVersionId, so a number
        // held only by an older version counts as free.
        Document doc = repository.find(Document.class, new Filter()
                .distinct(true)
                .alias("doc")
                .join(Join.joinInner("documentVersions", "dv"))
                .where(
                        Condition.equal("deleted", false),
                        Condition.inSubquery("dv.id", "SELECT dvn.id FROM " + DocumentVersion.class.getName() +
                                " dvn WHERE dvn.number = :number AND dvn.id = doc.lastVersionId", Condition.placeholder(
                                "number", form.getNumber()))
                )
        );

        // A new form has a null id, so any match rejects it. An edited form passes when the match
        // is the document itself.
        if (doc != null && !Objects.equals(doc.getId(), form.getId())) {
            errors.rejectValue("number", "dms.erros.document_number_uniq", new Object[0], "Document number should be uniq");
        }

    }
}
