package bps.module.dms.service.document;

import bps.core.repository.Table;
import bps.module.admin.model.User;
import bps.module.dms.model.document.ChangeLogAccessType;
import bps.module.dms.model.document.Document;
import bps.module.dms.model.document.DocumentChangelog;
import bps.module.dms.model.document.DocumentVersion;

import org.springframework.transaction.annotation.Transactional;

public interface IChangelogService {
    void logDocumentVersion(DocumentVersion currentVersion, DocumentVersion newDoc);

    void logAccessChangelog(Document currentDoc, Document newDoc);

    /**
     * Varargs, so callers may pass no names, one name or several.
     */
    void logAccessEvent(Long documentId, User currentUser, ChangeLogAccessType type, String ... roleOrUserNames);

    @Transactional
    void list(Table<DocumentChangelog> table, long id);
}
